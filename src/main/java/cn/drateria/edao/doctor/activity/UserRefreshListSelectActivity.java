/*
 * Shows a paged, pull-to-refresh list of departments and lets the user drill into one to pick a
 * child department. Pull-down reloads from page 1 and pull-up fetches the next page. getData
 * clears the shared list only when the page is 1, so later pages append. Tapping a department
 * opens UserListSelectActivity in type 0 with request code 1001. When that returns RESULT_OK, its
 * data intent is forwarded unchanged as this screen's result and the screen closes, so the caller
 * receives the chosen child department under "model".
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
import cn.drateria.edao.doctor.view.EmptyView;

import com.android.volley.ext.HttpCallback;
import com.android.volley.ext.RequestInfo;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nigel.library.constants.BaseSimpleConstants;
import com.nigel.library.util.LogUtil;
import com.nigel.library.util.ScreenManager;
import com.nigel.library.util.ToolsUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class UserRefreshListSelectActivity extends ParentActivity {

    private ListView listView;
    private PullToRefreshListView refreshListView;
    private DepartmentAdapter adapter;
    /**
     * 1-based page number sent with each request; the refresh listeners change it before calling
     * getData, which reads it both when building the request and when the response arrives.
     */
    private int page = 1;
    /**
     * Shared with the adapter, so it is emptied and filled in place rather than reassigned.
     */
    private List<Object> list = new ArrayList<Object>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_select);
        initTop(this);
        getTitleText().setText("所在科室");
        getCommitBtn().setVisibility(View.GONE);

        refreshListView = (PullToRefreshListView) findViewById(R.id.listview);
        // BOTH enables pull-down and pull-up, which map to the two callbacks below.
        refreshListView.setMode(PullToRefreshBase.Mode.BOTH);

        EmptyView emptyView = new EmptyView(this);
        refreshListView.setEmptyView(emptyView);
        refreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                UserRefreshListSelectActivity.this.page = 1;
                UserRefreshListSelectActivity.this.getData();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Example: after pages 1 and 2 are shown, a pull-up sets page to 3, and the
                // response is appended after the rows of the earlier two pages.
                UserRefreshListSelectActivity.this.page++;
                UserRefreshListSelectActivity.this.getData();
            }
        });

        listView = refreshListView.getRefreshableView();
        adapter = new DepartmentAdapter(this, list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The refreshable ListView's positions run one ahead of list, so the first
                // department row arrives as position 1 and maps to index 0.
                DepartmentsModel model = (DepartmentsModel) list.get(position - 1);
                Intent intent = new Intent(UserRefreshListSelectActivity.this, UserListSelectActivity.class);
                intent.putExtra("model", model);
                intent.putExtra("type", 0);
                startActivityForResult(intent, 1001);
            }
        });

        getData();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the child picker's accepted result is forwarded; if it returns without RESULT_OK,
        // this list stays open so another department can be chosen.
        if (resultCode == Activity.RESULT_OK && requestCode == 1001) {
            setResult(Activity.RESULT_OK, data);
            ScreenManager.getScreenManager().popActivity(this);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void getData() {
        RequestInfo requestInfo = new RequestInfo();
        requestInfo.url = "https://api.example:3000/iface/hospital/departments";
        // The page number goes out as a string parameter on a GET request, and this endpoint is
        // called without a token header.
        requestInfo.params.put("page", "" + page);
        httpTools.get(requestInfo, new HttpCallback() {
            @Override
            public void onStart() {
            }

            @Override
            public void onFinish() {
            }


            @Override
            public void onResult(String result) {
                LogUtil.error("onResult:" + result);
                try {
                    String[] strs = parseJsonContent(result);
                    if (BaseSimpleConstants.isOK(strs[0])) {
                        List<DepartmentsModel> departmentsModels = gson.fromJson(strs[1], new TypeToken<List<DepartmentsModel>>() {
                        }.getType());
                        if (UserRefreshListSelectActivity.this.page == 1) {
                            // removeAll(list) empties the list in place, so the adapter, which
                            // holds this same instance, sees the reset before page 1 is added.
                            list.removeAll(list);
                        }
                        list.addAll(departmentsModels);
                        adapter.notifyDataSetChanged();
                        // Stops the pull indicator once the new page has been handed to the
                        // adapter.
                        refreshListView.onRefreshComplete();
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
