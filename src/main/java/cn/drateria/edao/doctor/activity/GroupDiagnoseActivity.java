/*
 * Lists the account's consultation sessions in a pull-to-refresh list that can be pulled from both
 * ends, and opens GroupChatActivity for a tapped row. The page field drives paging: pulling down
 * resets it to 1, pulling up advances it, and getData then replaces or extends list depending on
 * whether page is 1. The empty view shows a loading message until a successful response leaves the
 * list empty.
 */
package cn.drateria.edao.doctor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.drateria.edao.doctor.R;
import cn.drateria.edao.doctor.adapter.GroupDiagnoseAdapter;
import cn.drateria.edao.doctor.application.ParentActivity;
import cn.drateria.edao.doctor.model.DiagnoseModel;
import cn.drateria.edao.doctor.view.EmptyView;

import com.android.volley.ext.HttpCallback;
import com.android.volley.ext.RequestInfo;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nigel.library.constants.BaseSimpleConstants;
import com.nigel.library.util.LogUtil;
import com.nigel.library.util.PhoneMsgUtil;
import com.nigel.library.util.ToolsUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * 会诊中心
 */
public class GroupDiagnoseActivity extends ParentActivity implements AdapterView.OnItemClickListener,
		PullToRefreshBase.OnRefreshListener2
{
	
	private PullToRefreshListView refreshListView;
	private GroupDiagnoseAdapter adapter;
	private List<DiagnoseModel> list = new ArrayList<>();
	/**
	 * 1-based page number sent to the server; page 1 replaces the list, and higher pages append to
	 * it.
	 */
	private int page = 1;
	private EmptyView emptyView;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_group_diagnose);
		initTop(this);
		getTitleText().setText("会诊中心");
		getCommitBtn().setVisibility(View.GONE);
		refreshListView = (PullToRefreshListView) this.findViewById(R.id.listview);
		emptyView = new EmptyView(this);
		emptyView.setText("正在获取数据...");
		refreshListView.setEmptyView(emptyView);
		// BOTH enables pulling from the top and the bottom, so this activity receives both refresh
		// callbacks below.
		refreshListView.setMode(PullToRefreshBase.Mode.BOTH);
		refreshListView.setOnRefreshListener(this);
		ListView listView = refreshListView.getRefreshableView();
		listView.setDivider(null);
		// Default dividers are removed and replaced by an 8dp gap, converted to pixels for the
		// screen's density.
		listView.setDividerHeight(PhoneMsgUtil.dip2px(this,8));
		listView.setOnItemClickListener(this);
		adapter = new GroupDiagnoseAdapter(GroupDiagnoseActivity.this, list, mainApplication.getAccount().getToken());
		listView.setAdapter(adapter);
		getData();
	}

	@Override
	public void onPullDownToRefresh(PullToRefreshBase refreshView) {
		page = 1;
		getData();
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase refreshView) {
		page ++;
		getData();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent(this, GroupChatActivity.class);
		// The clicked position is one above the list index, so position 1 opens list.get(0).
		intent.putExtra("model", list.get(position-1));
		startActivity(intent);
	}
	
	private void getData(){
		RequestInfo info = new RequestInfo();
		info.url = "https://api.example:3000/iface/token/message/session/list";
		info.params.put("page", "" + page);
		info.headers.put("token", mainApplication.getAccount().getToken());
		httpTools.post(info, new HttpCallback() {
			
			@Override
			public void onStart() {
			
			}
			
			@Override
			public void onResult(String s) {
				LogUtil.error("onResult:"+s);
				try {
					String[] strings = parseJsonContent(s);
					// Only a response whose status passes isOK touches the list; here strings[1]
					// is the session array itself, so Gson parses it directly.
					if(BaseSimpleConstants.isOK(strings[0])){
						List<DiagnoseModel> tempList = new Gson().fromJson(strings[1], new TypeToken<List<DiagnoseModel>>(){}.getType());
						LogUtil.error("tempList;s="+tempList.size());
						// Clearing happens only after a successful page-1 response, so rows
						// already shown stay until replacement data has arrived.
						if(page ==1){
							list.clear();
						}
						list.addAll(tempList);
						adapter.notifyDataSetChanged();
						// Replaces the loading text once a successful response leaves nothing to
						// show.
						if(list.size() == 0){
							emptyView.setText("您还没有问诊信息哦");
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			@Override
			public void onLoading(long l, long l1) {
			
			}
			
			@Override
			public void onFinish() {
			
				// Stops the pull indicator once the request ends, whether it succeeded or not.
				refreshListView.onRefreshComplete();
			}
			
			@Override
			public void onError(Exception e) {
				LogUtil.error("onError:"+e.getMessage());
			}
			
			@Override
			public void onCancelled() {
			
			}
		});
	}
	
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(ToolsUtil.getClassName(this.getClass()));
		MobclickAgent.onPause(this);
	}


	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(ToolsUtil.getClassName(this.getClass()));
		MobclickAgent.onResume(this);
	}
}
