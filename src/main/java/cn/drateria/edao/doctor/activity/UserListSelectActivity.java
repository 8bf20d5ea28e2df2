/*
 * Shows a single-choice list and hands the tapped entry back to the caller as an activity result.
 * The caller's integer "type" extra picks the source. With type 0 it loads, from the server, the
 * child departments of the DepartmentsModel passed as "model". With type 1 it fills the list from
 * the doctor_title string array. The shared list backs the adapter, so the network callback only
 * appends and notifies. The click listener casts each entry to the kind its type put there.
 */
package cn.drateria.edao.doctor.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.drateria.edao.doctor.R;
import cn.drateria.edao.doctor.adapter.DepartmentAdapter;
import cn.drateria.edao.doctor.application.ParentActivity;
import cn.drateria.edao.doctor.model.DepartmentsModel;

import com.android.volley.ext.HttpCallback;
import com.android.volley.ext.RequestInfo;
import com.google.gson.reflect.TypeToken;
import com.nigel.library.constants.BaseSimpleConstants;
import com.nigel.library.util.LogUtil;
import com.nigel.library.util.ScreenManager;
import com.nigel.library.util.ToolsUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;

public class UserListSelectActivity extends ParentActivity {

    private ListView listView;
    private DepartmentAdapter adapter;
    private int type;
    /**
     * Holds DepartmentsModel items for type 0 or String items for type 1; the adapter is built
     * over this same instance, so it has to be changed in place rather than reassigned.
     */
    private List<Object> list = new ArrayList<Object>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_select_listview);
        initTop(this);

        listView = (ListView) findViewById(R.id.listview);
        adapter = new DepartmentAdapter(this, list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // type is read when the tap happens, by which time onCreate has assigned it below;
                // departments go back under the "model" extra and titles under "string", and the
                // screen closes through ScreenManager once the result is set.
                if (type == 0) {
                    DepartmentsModel model = (DepartmentsModel) list.get(position);
                    Intent intent = new Intent();
                    intent.putExtra("model", model);
                    setResult(Activity.RESULT_OK, intent);
                    ScreenManager.getScreenManager().popActivity(UserListSelectActivity.this);
                } else if (type == 1) {
                    String s = (String) list.get(position);
                    Intent intent = new Intent();
                    intent.putExtra("string", s);
                    setResult(Activity.RESULT_OK, intent);
                    ScreenManager.getScreenManager().popActivity(UserListSelectActivity.this);
                }
            }
        });

        // Defaults to -1 when the caller sends no type, in which case neither branch below runs
        // and the list stays empty.
        type = getIntent().getIntExtra("type", -1);
        getCommitBtn().setVisibility(View.GONE);

        if (type == 0) {
            getTitleText().setText("所在科室");
            DepartmentsModel model = getIntent().getParcelableExtra("model");
            // The parent department's uuid is sent as the parentId for the child query.
            getData(model.getUuid());
        } else if (type == 1) {
            getTitleText().setText("我的职称");
            list.addAll(Arrays.asList(getResources().getStringArray(R.array.doctor_title)));
            // A fresh adapter over the same list is attached so the newly added titles are drawn.
            listView.setAdapter(new DepartmentAdapter(this, list));
        }
    }

    /**
     * Posts parentId and, when the response status passes isOK, parses the payload as a
     * DepartmentsModel list and appends it; spotsDialog is shown from onStart until onFinish. The
     * list is not cleared first, so each call adds to whatever is already shown.
     */
    private void getData(String id) {
        RequestInfo requestInfo = new RequestInfo();
        requestInfo.url = "https://api.example:3000/iface/hospital/departments/child";
        LogUtil.error("id:" + id);
        requestInfo.params.put("parentId", id);
        httpTools.post(requestInfo, new HttpCallback() {
            @Override
            public void onStart() {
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
                    // parseJsonContent yields the status in element 0 and the payload in element
                    // 1; a JSONException leaves the list as it was.
                    String[] strs = parseJsonContent(result);
                    if (BaseSimpleConstants.isOK(strs[0])) {
                        List<DepartmentsModel> departmentsModels = gson.fromJson(strs[1], new TypeToken<List<DepartmentsModel>>() {
                        }.getType());
                        list.addAll(departmentsModels);
                        adapter.notifyDataSetChanged();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onCancelled() {

            }

            @Override
            public void onError(Exception e) {
                LogUtil.error("onError:" + e.getMessage());
            }

            @Override
            public void onLoading(long count, long current) {

            }
        });
    }


    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(ToolsUtil.getClassName(this.getClass()));
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(ToolsUtil.getClassName(this.getClass()));
        MobclickAgent.onPause(this);
    }
}
