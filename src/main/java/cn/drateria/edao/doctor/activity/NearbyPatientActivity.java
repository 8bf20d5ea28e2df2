/*
 * Shows a list of diagnosis requests that arrive in the launching intent and lets the doctor take
 * one over through a server call. onCreate reads the "models" extra. It shows either an empty view
 * or a PatientListAdapter over those models. goBtn leads to receiveDiagnose, which posts the
 * request with the account token. On success it opens ChatActivity with the chosen model. The
 * adapter field stays null when the list is empty, so onPause checks it before stopping sound.
 */
package cn.drateria.edao.doctor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import cn.drateria.edao.doctor.R;
import cn.drateria.edao.doctor.adapter.PatientListAdapter;
import cn.drateria.edao.doctor.application.MainApplication;
import cn.drateria.edao.doctor.application.ParentActivity;
import cn.drateria.edao.doctor.model.DiagnoseModel;

import com.android.volley.ext.HttpCallback;
import com.android.volley.ext.RequestInfo;
import com.nigel.library.constants.BaseSimpleConstants;
import com.nigel.library.util.LogUtil;
import com.nigel.library.util.ToolsUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

public class NearbyPatientActivity extends ParentActivity {

    private ArrayList<DiagnoseModel> models;
    private ListView listView;
    private List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();

    private PatientListAdapter adapter;
    private int selectPage = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The extra is read before any use of models. The code expects a non-null list, since
        // size() is called on it further down with no null check.
        models = getIntent().getParcelableArrayListExtra("models");
        setContentView(R.layout.activity_nearby_patient);
        initTop(this);
        getCommitBtn().setVisibility(View.GONE);
        getTitleText().setText("患者");

        // Each model gets its own inflated row view, stored with the model in a map in list.
        for (int i = 0; i < models.size(); i++) {
            initView(models.get(i));
        }

        listView = (ListView) findViewById(R.id.nearby_questions);

        // With no models, the adapter is never created and stays null, which is why onPause checks
        // for null.
        if (models.size() == 0) {
            findViewById(R.id.emptyView).setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);

        } else {
            findViewById(R.id.emptyView).setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);

            adapter = new PatientListAdapter(models, this);
            listView.setAdapter(adapter);

        }
    }

    /**
     * Public entry point that only delegates to receiveDiagnose.
     */
    public void goBtn(DiagnoseModel diagnoseModel) {
        receiveDiagnose(diagnoseModel);
    }

    private void receiveDiagnose(final DiagnoseModel diagnoseModel) {
        RequestInfo requestInfo = new RequestInfo();
        requestInfo.url = "https://doctor-api.example:3000/iface/token/message/shortcut";

        // The uid comes from the first user of the model, so getUsers() must hold at least one
        // entry.
        requestInfo.params
                .put("uid", diagnoseModel.getUsers().get(0).getUid());
        requestInfo.params.put("sessionid", diagnoseModel.getSessionid());
        // The token comes from the logged-in account on the application object, which must be a
        // MainApplication.
        requestInfo.headers.put("token", ((MainApplication) getApplication()).getAccount().getToken());
        httpTools.post(requestInfo, new HttpCallback() {
            @Override
            public void onStart() {

            }

            @Override
            public void onResult(String result) {
                LogUtil.error("receiveDiagnose onResult:" + result);
                try {
                    String[] results = parseJsonContent(result);
                    // Only two result codes are acted on: an OK code opens the chat, and E0002
                    // shows a toast. Any other code, and any JSON parse failure, leaves the screen
                    // unchanged.
                    if (BaseSimpleConstants.isOK(results[0])) {
                        Intent intent = new Intent(NearbyPatientActivity.this, ChatActivity.class);
                        // diagnoseModel is final so this callback can capture it and pass it to
                        // ChatActivity as the "diagnoseModel" extra.
                        intent.putExtra("diagnoseModel", diagnoseModel);
                        startActivity(intent);
                    } else if (results[0].equals("E0002")) {
                        ToolsUtil.makeToast(NearbyPatientActivity.this, "问题已被解答，谢谢！");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onLoading(long count, long current) {

            }

            @Override
            public void onFinish() {

            }

            @Override
            public void onError(Exception error) {
                // Network errors are only logged, and the user gets no feedback.
                LogUtil.error("onError:" + error.getMessage());
            }

            @Override
            public void onCancelled() {

            }
        });
    }

    private void initView(DiagnoseModel model) {
        View view = View.inflate(this, R.layout.view_nearbypatient, null);
        HashMap<String, Object> map = new HashMap<>();
        map.put("view", view);
        map.put("model", model);
        list.add(map);
    }


    @Override
    public void onResume() {
        super.onResume();
        // Page tracking is keyed by the class name, and onPageEnd in onPause closes the pair.
        MobclickAgent.onPageStart(ToolsUtil.getClassName(getClass()));//统计页面
        MobclickAgent.onResume(this); //统计时长
    }

    @Override
    public void onPause() {
        super.onPause();
        if (adapter != null) {
            // Stopping the adapter's sound here keeps playback from running on after the screen
            // leaves the foreground.
            adapter.stopSound();
        }
        MobclickAgent.onPageEnd(ToolsUtil.getClassName(getClass()));
        MobclickAgent.onPause(this);
    }
}
