/*
 * Shows patients' evaluations of the logged-in doctor in a paged pull-to-refresh list. getData
 * posts the doctor id and current page, parses the "result" array of a successful reply, and adds
 * it to the list shared with the adapter. Pulling down resets to page 1, and the list is cleared
 * when that page arrives; pulling up advances the page and appends. The empty view's text shows
 * loading, empty and error states.
 */
package cn.drateria.edao.doctor.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import cn.drateria.edao.doctor.R;
import cn.drateria.edao.doctor.adapter.UserEvalutionListAdapter;
import cn.drateria.edao.doctor.application.ParentActivity;
import cn.drateria.edao.doctor.model.AppraiseModel;
import cn.drateria.edao.doctor.view.EmptyView;

import com.android.volley.ext.HttpCallback;
import com.android.volley.ext.RequestInfo;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nigel.library.constants.BaseSimpleConstants;
import com.nigel.library.util.BitmapUtil;
import com.nigel.library.util.LogUtil;
import com.nigel.library.util.ToolsUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @ClassName: UserEvaluationDetailsActivity
 * @Description: 我的评价详情界面
 */
public class UserEvaluationDetailsActivity extends ParentActivity implements PullToRefreshBase.OnRefreshListener2{

    //Data
    private List<AppraiseModel> appraiseModels = new ArrayList<AppraiseModel>();
    /**
     * One-based page number; a reply for page 1 replaces the list instead of appending.
     */
    private int page = 1;

    //View
    private PullToRefreshListView refreshListView;
    /**
     * Shown by the list while it has no rows; its text is changed by getData's callbacks.
     */
    private EmptyView emptyView;
    private ListView listView;

    //Object
    private UserEvalutionListAdapter adapter;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_evaluation_details);
        initTop(this);
        getCommitBtn().setVisibility(View.GONE);
        getTitleText().setText("患者评价");

        refreshListView = (PullToRefreshListView) findViewById(R.id.evalution_details_list);
        emptyView = new EmptyView(this);
        emptyView.setText("正在获取数据,请稍后...");
        refreshListView.setEmptyView(emptyView);
        refreshListView.setOnRefreshListener(this);

        listView = refreshListView.getRefreshableView();
        // The divider is a 2-pixel-high drawable made from a color resource.
        listView.setDividerHeight(2);
        listView.setDivider(BitmapUtil.res2Drawable(this, R.color.border));

        adapter = new UserEvalutionListAdapter(this,appraiseModels);
        listView.setAdapter(adapter);

        // The first load uses page 1 and the loading text set above.
        getData();

    }

    private void getData(){
        RequestInfo requestInfo = new RequestInfo();
        requestInfo.url = "https://api.example:3000/iface/doctor/appraise/list";
        requestInfo.params.put("doctorId", mainApplication.getAccount().getUid());
        requestInfo.params.put("page",""+page);
        httpTools.post(requestInfo, new HttpCallback() {

            @Override
            public void onStart() {

            }

            @Override
            public void onFinish() {
                // Runs after success or error, so the pull indicator always stops.
                refreshListView.onRefreshComplete();
            }

            @Override
            public void onResult(String s) {

                LogUtil.error("onResult:"+s);
                try {
                    String str[] = parseJsonContent(s);
                    if(BaseSimpleConstants.isOK(str[0])){
                        // The second parsed value holds a JSON object whose "result" field is the
                        // list of evaluations.
                        JSONObject jsonObject = new JSONObject(str[1]);
                        String res = jsonObject.getString("result");
                        List<AppraiseModel> list = gson.fromJson(res, new TypeToken<List<AppraiseModel>>() {
                        }.getType());
                        // Clearing happens when the reply arrives, so old rows stay visible while
                        // a refresh is pending.
                        if (page == 1) {
                            appraiseModels.clear();
                        }
                        appraiseModels.addAll(list);
                        adapter.notifyDataSetChanged();
                        // The empty text changes only when the whole list is empty after the
                        // merge.
                        if(appraiseModels.size()==0){
                            emptyView.setText("这里空空如也~~");
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Exception e) {
                LogUtil.error("onError:"+e.getMessage());
                // The error text is shown only when no rows are displayed, so existing rows stay
                // on screen after a failed page load.
                if(appraiseModels.size()==0){
                    emptyView.setText("数据读取失败，下拉试试!");
                }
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
    public void onPullDownToRefresh(PullToRefreshBase refreshView) {
        page = 1;
        getData();
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase refreshView) {
        // The page is advanced before the request, so the next reply is appended after the current
        // rows.
        page++;
        getData();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Page tracking starts here and is paired with the end call in onPause.
        MobclickAgent.onPageStart(ToolsUtil.getClassName(getClass())); //统计页面
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(ToolsUtil.getClassName(getClass()));
        MobclickAgent.onPause(this);
    }
}
