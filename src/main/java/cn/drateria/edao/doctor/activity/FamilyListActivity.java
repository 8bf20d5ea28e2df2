/*
 * Loads the family members of the patient account passed in as the "uid" extra with one
 * token-authenticated POST and shows them in a list. onCreate sets up the view, the top bar and
 * the row click, then starts getData. The response is split by parseJsonContent: a success code
 * turns the content into the list field and a new UserMsgAdapter, and any other code shows the
 * content as a toast. The row click and the adapter share that list, so a row's position picks the
 * same member that is sent on to PatientDetailActivity.
 */
package cn.drateria.edao.doctor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.drateria.edao.doctor.R;
import cn.drateria.edao.doctor.adapter.UserMsgAdapter;
import cn.drateria.edao.doctor.application.ParentActivity;
import cn.drateria.edao.doctor.model.PatientModel;

import com.android.volley.ext.HttpCallback;
import com.android.volley.ext.RequestInfo;
import com.google.gson.reflect.TypeToken;
import com.nigel.library.constants.BaseSimpleConstants;
import com.nigel.library.util.LogUtil;
import com.nigel.library.util.ToolsUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

import org.json.JSONException;

/**
 * The family members of one patient account, given as the extra "uid" (the patient's user id).
 * A row opens that member's detail.
 */
public class FamilyListActivity extends ParentActivity {

    private ListView listView;
    /**
     * Set only by a successful response and handed to the adapter as is, so adapter positions
     * index this list directly.
     */
    private List<PatientModel> list;
    private String uid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_family_list);
        // Must run after setContentView, because initTop looks up the top-bar views in the layout
        // just set; getTitleText and getCommitBtn return null before it.
        initTop(this);
        getTitleText().setText("家庭成员");
        getCommitBtn().setVisibility(View.GONE);
        // Used as the request's userId and also passed on to the detail screen.
        uid = getIntent().getStringExtra("uid");
        listView = (ListView) findViewById(R.id.family_list);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(FamilyListActivity.this, PatientDetailActivity.class);
                intent.putExtra("uid", uid);
                // The member goes in as an extra, so PatientModel has to be Parcelable or
                // Serializable for this putExtra to compile.
                intent.putExtra("model", list.get(position));
                startActivity(intent);
            }
        });
        getData();
    }

    private void getData() {
        RequestInfo requestInfo = new RequestInfo();
        requestInfo.url = "https://api.example:3000/iface/token/user/family";
        requestInfo.params.put("userId", uid);
        // getAccount reloads the stored account first if its token has changed, so the header
        // carries the current doctor's token.
        requestInfo.headers.put("token", mainApplication.getAccount().getToken());
        httpTools.post(requestInfo, new HttpCallback() {
            @Override
            public void onStart() {
                // The progress dialog stays up from onStart until onFinish.
                spotsDialog.show();
            }

            @Override
            public void onFinish() {
                spotsDialog.cancel();
            }

            @Override
            public void onResult(String result) {
                LogUtil.error("onResult:" + result);
                try {
                    // strs[0] is the envelope code; strs[1] is the content as text, a JSON array
                    // of members on success and a message otherwise.
                    String[] strs = parseJsonContent(result);
                    if (BaseSimpleConstants.isOK(strs[0])) {
                        // The anonymous TypeToken subclass keeps the generic type
                        // List<PatientModel>, which erasure would otherwise drop, so Gson builds
                        // PatientModel items.
                        list = gson.fromJson(strs[1], new TypeToken<List<PatientModel>>() {
                        }.getType());
                        listView.setAdapter(new UserMsgAdapter(FamilyListActivity.this, list));
                    } else {
                        ToolsUtil.makeToast(FamilyListActivity.this, strs[1]);
                    }
                } catch (JSONException e) {
                    // A body that is not the envelope JSON leaves the list and the adapter as they
                    // were.
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Exception e) {
                // Request errors are only logged; the user sees no message.
                LogUtil.error("onError:" + e.getMessage());
            }

            @Override
            public void onCancelled() {
            }

            @Override
            public void onLoading(long count, long current) {
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Page tracking is keyed by the class name and paired with onPageEnd in onPause.
        MobclickAgent.onPageStart(ToolsUtil.getClassName(getClass()));
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(ToolsUtil.getClassName(getClass()));
        MobclickAgent.onPause(this);
    }
}
