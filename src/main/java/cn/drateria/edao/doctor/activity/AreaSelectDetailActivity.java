/*
 * Lists the areas returned by the area endpoint for the parent uuid that arrives in the intent,
 * sent as parentId. Tapping a row returns that AreaModel under the "model" extra with RESULT_OK
 * and pops this activity from ScreenManager, which completes AreaSelectActivity's request 1001. It
 * uses the same layout, adapter and loading logic as AreaSelectActivity. Pulling is disabled and
 * page stays 1, so each successful load replaces the list.
 */
package cn.drateria.edao.doctor.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.drateria.edao.doctor.R;
import cn.drateria.edao.doctor.adapter.EndemicAreaSpinnerAdapter;
import cn.drateria.edao.doctor.application.ParentActivity;
import cn.drateria.edao.doctor.model.AreaModel;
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

public class AreaSelectDetailActivity extends ParentActivity {

    private PullToRefreshListView refreshListView;
    private ListView listView;
    private EndemicAreaSpinnerAdapter adapter;
    private List<AreaModel> list = new ArrayList<AreaModel>();
    private String uuid;
    private int page = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_select);
        initTop(this);

        getTitleText().setText("选择社区");
        // Read before getData runs, since the request sends it as parentId.
        uuid = getIntent().getStringExtra("uuid");

        getCommitBtn().setVisibility(View.GONE);

        refreshListView = (PullToRefreshListView) findViewById(R.id.listview);
        refreshListView.setMode(PullToRefreshBase.Mode.DISABLED);
        EmptyView emptyView = new EmptyView(this);
        refreshListView.setEmptyView(emptyView);
        listView = refreshListView.getRefreshableView();
        adapter = new EndemicAreaSpinnerAdapter(this, list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent it = new Intent();
                // position runs one ahead of list indices, so a tap at position 1 returns
                // list.get(0).
                it.putExtra("model", list.get(position-1));
                setResult(Activity.RESULT_OK, it);
                ScreenManager.getScreenManager().popActivity(AreaSelectDetailActivity.this);
            }
        });

        getData();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Passes a successful request-1001 result through unchanged as this activity's own result,
        // then pops itself.
        if(resultCode == Activity.RESULT_OK){
            if(requestCode == 1001) {
                setResult(Activity.RESULT_OK, data);
                ScreenManager.getScreenManager().popActivity(this);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void getData() {
        RequestInfo info = new RequestInfo();
        info.url = "https://api.example:3000/iface/area";
        // The only difference from AreaSelectActivity's request, which sends no parameters, is
        // this parentId.
        info.params.put("parentId",uuid);
        httpTools.post(info, new HttpCallback() {
            @Override
            public void onStart() {

            }

            @Override
            public void onLoading(long count, long current) {

            }

            @Override
            public void onFinish() {

            }

            @Override
            public void onResult(String result) {
                LogUtil.error("onResult:" + result);
                try {
                    String str[] = ParentActivity.parseJsonContent(result);
                    if (BaseSimpleConstants.isOK(str[0])) {
                        // str[1] must be a JSON array of AreaModel; a JSONException from
                        // parseJsonContent is caught and only printed, and a status failing isOK
                        // changes nothing.
                        List<AreaModel> tempList = gson.fromJson(str[1], new TypeToken<List<AreaModel>>() {
                        }.getType());
                        // page is never changed here, so this branch always runs and clears old
                        // rows before adding the new ones.
                        if (page == 1) {
                            list.removeAll(list);
                        }
                        list.addAll(tempList);
                        adapter.notifyDataSetChanged();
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
                // Network failures are only logged and leave the list as it was.
                LogUtil.error("onError:" + e.getMessage());
            }
        });
    }

    /**
     * Reports this page to Umeng analytics; each onPageStart is matched by onPageEnd in onPause.
     */
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(ToolsUtil.getClassName(getClass()));
        MobclickAgent.onResume(this);
    }

    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(ToolsUtil.getClassName(getClass()));
        MobclickAgent.onPause(this);
    }
}
