/*
 * Lists the doctor's latest message sessions from the local SingleChatKeeper store, page by page,
 * and opens the right chat screen when a row is tapped. Page 1 is loaded in onCreate. Pull-down
 * and each "receive_msg_doc" broadcast reload it, and pull-up appends the next page; all of them
 * share the list field that the adapter draws. A tap marks the session read, then getSessionData
 * fetches the session from the server and stores it in model. getUserMsg then fetches the other
 * member's profile and reads model to pick ChatOnlyActivity or GroupChatActivity, while one
 * progress dialog spans both requests.
 */
package cn.drateria.edao.doctor.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.drateria.edao.doctor.R;
import cn.drateria.edao.doctor.adapter.MessageAdapter;
import cn.drateria.edao.doctor.application.ParentActivity;
import cn.drateria.edao.doctor.constants.MessageReciveType;
import cn.drateria.edao.doctor.constants.MessageSessionType;
import cn.drateria.edao.doctor.db.SingleChatKeeper;
import cn.drateria.edao.doctor.model.DiagnoseChatMemberModel;
import cn.drateria.edao.doctor.model.DiagnoseModel;
import cn.drateria.edao.doctor.model.MessageContainerModel;
import cn.drateria.edao.doctor.model.PatientManagerModel;
import cn.drateria.edao.doctor.view.EmptyView;

import com.android.volley.ext.HttpCallback;
import com.android.volley.ext.RequestInfo;
import com.android.volley.ext.tools.HttpTools;
import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nigel.library.constants.BaseSimpleConstants;
import com.nigel.library.util.LogUtil;
import com.nigel.library.util.ToolsUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class MessageActivity extends ParentActivity{

	private PullToRefreshListView refreshListView;
	private MessageAdapter adapter;
	/**
	 * Backing list handed to MessageAdapter; it is cleared and refilled in place, so the adapter
	 * keeps seeing the same object.
	 */
	private List<MessageContainerModel> list=new ArrayList<>();
	private SingleChatKeeper keeper;
	/**
	 * 1-based page number passed to keeper.searchGroupBySession; reset to 1 on reload and
	 * incremented on pull-up.
	 */
	private int page=1;
	private ListView listView;
	private ReciveMessageBroadCast broadCast;
	/**
	 * Session fetched by getSessionData; getUserMsg reads it afterwards to choose the target
	 * screen, so it must be set before getUserMsg runs.
	 */
	private DiagnoseModel model;
	
	@Override
	protected void onDestroy(){
		// Pairs with the registerReceiver call in onCreate.
		unregisterReceiver(broadCast);
		super.onDestroy();
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_message);
		broadCast=new ReciveMessageBroadCast();
		IntentFilter filter=new IntentFilter();
		// Any broadcast with this action reloads the first page through ReciveMessageBroadCast.
		filter.addAction("receive_msg_doc");
		registerReceiver(broadCast, filter);
		initTop(this);
		getTitleText().setText("最新消息");
		getCommitBtn().setVisibility(View.GONE);
		keeper=new SingleChatKeeper(this);
		refreshListView = (PullToRefreshListView) this.findViewById(R.id.listview);
		EmptyView emptyView=new EmptyView(this);
		emptyView.setText("您还没有新消息哦");
		refreshListView.setEmptyView(emptyView);
		//绑定刷新动作
		refreshListView.setMode(PullToRefreshBase.Mode.BOTH);
		// Pull-down replaces the list with page 1; pull-up loads the next page and appends it.
		refreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>(){
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				page=1;
				// removeAll with the list itself as argument empties it.
				list.removeAll(list);
				// The first page is read here before the thread starts; the thread only posts the
				// adapter refresh and the end of the refresh animation.
				list.addAll(keeper.searchGroupBySession(page));
				new Thread(new Runnable() {
					
					@Override
					public void run() {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								adapter.notifyDataSetChanged();
								refreshListView.onRefreshComplete();
							}
						});
					}
				}).start();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Incremented before the query, e.g. from 1 to 2, so the worker reads the page
				// after the last one shown.
				page++;
				new Thread(new Runnable() {
					
					@Override
					public void run() {
						// The query runs off the main thread; the result is held in a final local
						// so the UI runnable can append it.
						final List<MessageContainerModel> more=keeper.searchGroupBySession(page);
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// the list changes on the main thread only, where the ListView lays it out
								list.addAll(more);
								adapter.notifyDataSetChanged();
								refreshListView.onRefreshComplete();
							}
						});
					}
				}).start();
			}
		});
		listView = refreshListView.getRefreshableView();
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The click position is one past the list index, so position 1 maps to list
				// element 0.
				MessageContainerModel mcm=list.get(position-1);
				// Marks the in-memory item read so the adapter shows it as read; updateRead stores
				// the same state for the whole session.
				mcm.getContent().setRead(true);
				LogUtil.error("listView.count="+listView.getChildCount()+";pos:"+position);
				keeper.updateRead(mcm.getSessionid());
				// Hides the new-message marker on the tapped row at once, without waiting for a
				// redraw.
				view.findViewById(R.id.new_massage_tag).setVisibility(View.GONE);
				// Rows of type authentication_doctor are only marked read; every other type goes
				// on to the session lookup.
				if(!mcm.getType().equals(MessageReciveType.authentication_doctor.name())){
					getSessionData(mcm);
				}
			}
		});
		// The adapter gets the current account and the shared list, then page 1 is loaded and
		// shown.
		adapter=new MessageAdapter(mainApplication.getAccount(), this, list);
		listView.setAdapter(adapter);
		list.addAll(keeper.searchGroupBySession(page));
		adapter.notifyDataSetChanged();
	}

	/**
	 * 取到会话后,决定用户主要操作
	 */
	private void getSessionData(MessageContainerModel mcm){
		// Posts the session id with the account token; the data part of the response is parsed as
		// a DiagnoseModel.
		RequestInfo info=new RequestInfo();
		info.url="https://api.example:3000/iface/token/message/session";
		LogUtil.error("uid:"+mcm.getSessionid());
		info.params.put("sessionid", mcm.getSessionid());
		info.headers.put("token", mainApplication.getAccount().getToken());
		new HttpTools(this).post(info, new HttpCallback() {
			@Override
			public void onStart() {
				// This callback closes the dialog only on a missing session, a non-OK status or an
				// error; on success it stays open until getUserMsg finishes.
				spotsDialog.show();
			}
			@Override
			public void onFinish() {
			}
			@Override
			public void onResult(String result) {
				LogUtil.error("onResult   model   会话:"+result);
				try {
					String[] parstr=parseJsonContent(result);
					if(BaseSimpleConstants.isOK(parstr[0])){
						model=new Gson().fromJson(parstr[1], DiagnoseModel.class);
						if(model!=null){
							// All three session-type branches do the same thing: find the first
							// member whose uid differs from the current account's, fetch that user
							// with getUserMsg and return.
							if(model.getSessionType().equals(MessageSessionType.chitchat.name())){
								for(DiagnoseChatMemberModel dcm:model.getUsers()){
									if(!dcm.getUid().equals(mainApplication.getAccount().getUid())){
										getUserMsg(dcm.getUid());
										return;
									}
								}
							}else if(model.getSessionType().equals(MessageSessionType.consultation.name())){
								for(DiagnoseChatMemberModel dcm:model.getUsers()){
									if(!dcm.getUid().equals(mainApplication.getAccount().getUid())){
										getUserMsg(dcm.getUid());
										return;
									}
								}
							}else{
								for(DiagnoseChatMemberModel dcm:model.getUsers()){
									if(!dcm.getUid().equals(mainApplication.getAccount().getUid())){
										getUserMsg(dcm.getUid());
										return;
									}
								}
							}
						}else{
							ToolsUtil.makeToast(MessageActivity.this, "会话不存在");
							spotsDialog.cancel();
						}
					}else{
						spotsDialog.cancel();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			@Override
			public void onError(Exception e) {
				spotsDialog.cancel();
			}
			@Override
			public void onCancelled() {
				
			}
			@Override
			public void onLoading(long count, long current) {
				
			}
		});
	}

	/**
	 * Fetches the profile of the user with the given uid, then opens the chat for the session held
	 * in model.
	 */
	private void getUserMsg(String uid){
		RequestInfo info=new RequestInfo();
		info.url="https://api.example:3000/iface/user";
		info.params.put("uid", uid);
		new HttpTools(this).post(info, new HttpCallback() {
			@Override
			public void onStart() {
			}
			@Override
			public void onFinish() {
				// Closes the dialog opened by getSessionData, whatever the outcome of this
				// request.
				spotsDialog.cancel();
			}
			@Override
			public void onResult(String result) {
				LogUtil.error("onResult:"+result);
				try {
					String[] parstr=parseJsonContent(result);
					if(BaseSimpleConstants.isOK(parstr[0])){
						PatientManagerModel patientModel=new Gson().fromJson(parstr[1], PatientManagerModel.class);
						// chitchat opens ChatOnlyActivity with the session id and patient;
						// consultation opens GroupChatActivity with the whole session; any other
						// type opens ChatOnlyActivity with the session id, the session and the
						// patient.
						if(model.getSessionType().equals(MessageSessionType.chitchat.name())){
							Intent intent=new Intent(MessageActivity.this,ChatOnlyActivity.class);
							intent.putExtra("session", model.getSessionid());
							intent.putExtra("patientModel", patientModel);
							MessageActivity.this.startActivity(intent);
						}else if(model.getSessionType().equals(MessageSessionType.consultation.name())){
							Intent intent=new Intent(MessageActivity.this,GroupChatActivity.class);
							intent.putExtra("model", model);
							MessageActivity.this.startActivity(intent);
						}else{
							Intent intent=new Intent(MessageActivity.this,ChatOnlyActivity.class);
							intent.putExtra("session", model.getSessionid());
							intent.putExtra("diagnoseModel", model);
							intent.putExtra("patientModel", patientModel);
							MessageActivity.this.startActivity(intent);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			@Override
			public void onError(Exception e) {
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
	public void onResume(){
		super.onResume();
		// Analytics page timing is keyed by this class's name; onPause ends it.
		MobclickAgent.onPageStart(ToolsUtil.getClassName(getClass()));
		MobclickAgent.onResume(this);
	}
	@Override
	public void onPause(){
		super.onPause();
		MobclickAgent.onPageEnd(ToolsUtil.getClassName(getClass()));
		MobclickAgent.onPause(this);
	}
	
	
	/**
	 * Reloads page 1 from the store on each broadcast, dropping any pages appended by pull-up.
	 */
	private class ReciveMessageBroadCast extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			page=1;
			list.removeAll(list);
			list.addAll(keeper.searchGroupBySession(page));
			adapter.notifyDataSetChanged();
		}
		
	}
	
}
