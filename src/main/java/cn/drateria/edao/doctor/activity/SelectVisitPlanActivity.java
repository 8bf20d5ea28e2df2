/*
 * Lists the items of one visit-plan type and returns the chosen ones once each has a time set. The
 * type comes in the intent under "model": its uuid filters the request and its type names the
 * header and the result. getData loads the items into the list the adapter shares. The top button
 * reads the adapter's selected items; if any lacks a time it returns without a word, otherwise the
 * items go back under "models" with the type under "title".
 */
package cn.drateria.edao.doctor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.drateria.edao.doctor.R;
import cn.drateria.edao.doctor.adapter.SelectVisitPlanAdapter;
import cn.drateria.edao.doctor.application.ParentActivity;
import cn.drateria.edao.doctor.model.VisitPlanModel;
import cn.drateria.edao.doctor.model.VisitPlanTitleModel;

import com.android.volley.ext.HttpCallback;
import com.android.volley.ext.RequestInfo;
import com.google.gson.reflect.TypeToken;
import com.nigel.library.constants.BaseSimpleConstants;
import com.nigel.library.util.LogUtil;
import com.nigel.library.util.ScreenManager;
import com.nigel.library.util.ToolsUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/** 选择随访计划 */
public class SelectVisitPlanActivity extends ParentActivity {

    private ListView planListView;
    /**
     * Shared with the adapter; responses are appended to it and then notifyDataSetChanged is
     * called.
     */
    private ArrayList<VisitPlanModel> list = new ArrayList<>();
    private SelectVisitPlanAdapter adapter;
    /**
     * Nothing in this class changes it, so the request always asks for page 1.
     */
    private int page = 1;
    /**
     * Type from the intent; used for the header text, the request's infoId and the "title" result.
     */
    private VisitPlanTitleModel titleModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_visitplan);
        titleModel = getIntent().getParcelableExtra("model");
        initTop(this);
        getTitleText().setText("随访计划");
        getCommitBtn().setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // 首先判断每条是否选择时间了
                ArrayList<VisitPlanModel> lists = adapter.getSelectModel();
                // An empty time or the placeholder string from suifang_time counts as unset; any
                // such item ends the click with the screen still open.
                for (int i = 0; i < lists.size(); i++) {
                	String taskTime = lists.get(i).getTaskTime();
                	if(TextUtils.isEmpty(taskTime) || taskTime.equals(getResources().getString(R.string.suifang_time))){
                		return;
                	}
                }
                // 时间都已选择，返回结果
                Intent intent = new Intent();
                // Only the adapter's selected models are returned, each carrying the time chosen
                // for it.
                intent.putParcelableArrayListExtra("models", lists);
                intent.putExtra("title", titleModel.getType());
                setResult(RESULT_OK, intent);
                ScreenManager.getScreenManager().popActivity(SelectVisitPlanActivity.this);
            }
        });
        planListView = (ListView) findViewById(R.id.select_plan_list);
        ((TextView) findViewById(R.id.select_plan_title)).setText(titleModel.getType());
        // The adapter shares list, so the appends in getData show up after notifyDataSetChanged.
        adapter = new SelectVisitPlanAdapter(this, list);
        planListView.setAdapter(adapter);
        getData();
    }

    /** 获取随访计划详情 */
    private void getData() {
        RequestInfo requestInfo = new RequestInfo();
        requestInfo.url = "https://api.example:3000/iface/token/task/type/detail";
        // The page number and the type's uuid select which items the server returns.
        requestInfo.params.put("page", "" + page);
        requestInfo.params.put("infoId", titleModel.getUuid());
        requestInfo.headers.put("token", mainApplication.getAccount().getToken());
        httpTools.post(requestInfo, new HttpCallback() {
            @Override
            public void onStart() {

            }

            @Override
            public void onFinish() {

            }

            @Override
            public void onResult(String string) {
                LogUtil.error("ssss onResult:" + string);
                try {
                    String[] parse = parseJsonContent(string);
                    if (BaseSimpleConstants.isOK(parse[0])) {
                        // The payload is an object whose "result" field holds the array of plan
                        // items.
                        String result = new JSONObject(parse[1]).getString("result");
                        List<VisitPlanModel> visitPlanModels = gson.fromJson(result, new TypeToken<List<VisitPlanModel>>() {}.getType());
                        // Items are appended without clearing, so a repeated call would duplicate
                        // entries.
                        list.addAll(visitPlanModels);
                        LogUtil.error("list.s=" + list.size());
                        adapter.notifyDataSetChanged();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Exception e) {
                // Failures are only logged; the list stays as it was.
                LogUtil.error("onError:" + e.getMessage());
            }

            @Override
            public void onCancelled() {

            }

            @Override
            public void onLoading(long l, long l1) {

            }
        });
    }

    @Override
    public void onResume() {
        // Page analytics keyed by the class name, paired with the onPageEnd call in onPause.
        super.onResume();
        // 友盟统计
        MobclickAgent.onPageStart(ToolsUtil.getClassName(getClass()));
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Closes the page opened in onResume before the session pause.
        MobclickAgent.onPageEnd(ToolsUtil.getClassName(getClass()));
        MobclickAgent.onPause(this);
    }
}
