/*
 * Runs one chat session between the doctor and a patient. The message list is seeded with the
 * session's initial messages from the argument bundle, then filled with locally stored history a
 * page at a time, and grows with pushed messages whose broadcast carries the same session id.
 * Every outgoing message takes the same path: buildSendModel and addModelNotify show it at once
 * and store it, and sendMsg then posts it to the push endpoint. Images and voice clips are
 * uploaded first, and sendMsg sends the returned key. onCreate must run before onCreateView,
 * because getList needs keeper and diagnoseModel; setPatientManagerModel needs the adapter and
 * list view that onCreateView builds.
 */
package cn.drateria.edao.doctor.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.drateria.edao.doctor.R;
import cn.drateria.edao.doctor.activity.AddCodeActivity;
import cn.drateria.edao.doctor.activity.ChatActivity;
import cn.drateria.edao.doctor.activity.ChatOnlyActivity;
import cn.drateria.edao.doctor.activity.DiagnoseTimeActivity;
import cn.drateria.edao.doctor.activity.FastReplyActivity;
import cn.drateria.edao.doctor.activity.PublishedDocActivity;
import cn.drateria.edao.doctor.activity.VisitPlanActivity;
import cn.drateria.edao.doctor.adapter.MainWorkAdapter;
import cn.drateria.edao.doctor.adapter.ChatAdapter;
import cn.drateria.edao.doctor.application.MainApplication;
import cn.drateria.edao.doctor.application.ParentActivity;
import cn.drateria.edao.doctor.application.ParentFragment;
import cn.drateria.edao.doctor.constants.ChatContentType;
import cn.drateria.edao.doctor.constants.keeper.RecoderConstants;
import cn.drateria.edao.doctor.db.SingleChatKeeper;
import cn.drateria.edao.doctor.dialog.CloseChatDialog;
import cn.drateria.edao.doctor.model.ChatModel;
import cn.drateria.edao.doctor.model.DiagnoseMessageModel;
import cn.drateria.edao.doctor.model.DiagnoseModel;
import cn.drateria.edao.doctor.model.DocModel;
import cn.drateria.edao.doctor.model.FastReplyModel;
import cn.drateria.edao.doctor.model.MessageContainerModel;
import cn.drateria.edao.doctor.model.PatientManagerModel;
import cn.drateria.edao.doctor.model.VisitPlanModel;
import cn.drateria.edao.doctor.service.PushService;
import cn.drateria.edao.doctor.util.upload.UpdataEntity;
import cn.drateria.edao.doctor.util.upload.UploadCallback;

import com.android.volley.ext.HttpCallback;
import com.android.volley.ext.RequestInfo;
import com.android.volley.ext.tools.HttpTools;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nigel.library.constants.BaseSimpleConstants;
import com.nigel.library.util.LogUtil;
import com.nigel.library.util.PhoneMsgUtil;
import com.nigel.library.util.SoundsUtil;
import com.nigel.library.util.ToolsUtil;
import com.nigel.library.widget.RecodingView;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

public class ChatFragment extends ParentFragment implements ImageResult {

	private View btnChart;
	private EditText editChart;
	private ImageView recoderbutton, addBtn;
	private TextView recodeChart, changeBtn;
	private ListView chartContent;
	private View parentEdit;
	private GridView inputType;
	private RecodingView recodeStateView;
	private InputMethodManager inputMethodManager;
	/**
	 * Read on ACTION_UP to get the clip length in whole seconds.
	 */
	private long touchdownTime;// 按下时记录触摸时间
	/**
	 * Set only by ACTION_MOVE; ACTION_UP reads the value left by the last move to choose between
	 * discarding and sending the clip.
	 */
	private int nowY;// 当前y，上移取消录音
	private int oldY;// 初始y
	/**
	 * Request codes passed to startActivityForResult from the input grid and matched case by case
	 * in onActivityResult.
	 */
	private final int fastReplay = 1001, publishedDoc = 1002, visitPlan = 1003,
			diagnoseTime = 1004, addcode = 1005;
	private SoundsUtil soundsUtil;
	/**
	 * File path returned by SoundsUtil.startRecode, or null when starting failed; ACTION_UP either
	 * sends this file or deletes it.
	 */
	private String recoderUrl;
	private ChatAdapter adapter;
	/**
	 * Backing list shared with ChatAdapter; the first getInitMessage().size() entries are the
	 * seeded initial messages, and older pages are inserted right after them by the handler.
	 */
	private List<MessageContainerModel> list = new ArrayList<>();
	private String nickName, portrait;
	private PullToRefreshListView refreshListView;
	
	
    /**
     * Session taken from the arguments; its session id keys local storage, incoming broadcasts and
     * every send, and a status of "close" hides the input area.
     */
    private DiagnoseModel diagnoseModel;
	/**
	 * Patient id, passed on to AddCodeActivity and replaceable through setPatientManagerModel.
	 */
	private String userId;
	private SingleChatKeeper keeper;
	private ReciveMessageBroadCast broadCast;
	
	/**
	 * Swaps in another patient's id, name and portrait on the adapter. It dereferences adapter and
	 * chartContent, so it can only be called after onCreateView; invalidateViews redraws the
	 * visible rows without touching the list.
	 */
	public void setPatientManagerModel(PatientManagerModel patientManagerModel) {
		userId=patientManagerModel.getUid();
		adapter.setNickName(patientManagerModel.getShowName());
		if(!TextUtils.isEmpty(patientManagerModel.getPortrait())){
			// The portrait is a relative path joined to the media host; an empty portrait keeps
			// whatever the adapter already had.
			adapter.setPortrait("http://media.example/"+patientManagerModel.getPortrait());		
		}
		chartContent.invalidateViews();
	}
	
	/**
	 * Reached from grid item 7; the dialog gets the session id and the account token, and the
	 * input area is hidden only when it reports success.
	 */
	public void closeChat(){
		CloseChatDialog closeChatDialog=new CloseChatDialog(getActivity());
		closeChatDialog.setCallback(new CloseChatDialog.Callback() {
			@Override
			public void call(boolean success) {
				if(success){					
				    closeChatLayout();
				}
			}
		});
		closeChatDialog.build(diagnoseModel.getSessionid(), ((MainApplication)getActivity().getApplication()).getAccount().getToken());
	}
	
	/**
	 * Hides the input bar and the extra-input grid. It is called after a close succeeds, when the
	 * session status is "close" at view creation, and on the session-closed error code in sendMsg;
	 * no code here shows them again.
	 */
	public void closeChatLayout(){
		parentEdit.setVisibility(View.GONE);
		inputType.setVisibility(View.GONE);
	}
	
	/**
	 * Registers this fragment as the image callback only when the host is one of the two chat
	 * activities; any other host never calls onResult, so image sending does nothing there.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getActivity() instanceof ChatActivity) {
			((ChatActivity) getActivity()).setCallback(this);
		} else if (getActivity() instanceof ChatOnlyActivity) {
			((ChatOnlyActivity) getActivity()).setCallback(this);
		}
		
		// The arguments must hold a "model" parcelable; without it the loop below and every later
		// session-id lookup fail.
		Bundle bundle=getArguments();
		userId=bundle.getString("user");
		nickName=bundle.getString("nickName");
		portrait=bundle.getString("portrait");
		diagnoseModel=bundle.getParcelable("model");
		
		List<DiagnoseMessageModel> models = diagnoseModel.getInitMessage();
		for (int i = 0; i < models.size(); i++) {	
			DiagnoseMessageModel messageModel = models.get(i);
			MessageContainerModel containerModel = new MessageContainerModel();
			containerModel.setTime(diagnoseModel.getCreateTime());
			ChatModel chatModel = new ChatModel();
			chatModel.setType(messageModel.getType());
			chatModel.setTime(messageModel.getTime());
			chatModel.setContent(messageModel.getContent());
			// Tag 2 marks a message from the other side, the same tag the receiver applies; the
			// doctor's own messages get tag 1 in buildSendModel.
			chatModel.setItemTag(2);
			containerModel.setContent(chatModel);
			list.add(containerModel);
		}
		broadCast=new ReciveMessageBroadCast();
		IntentFilter filter=new IntentFilter();
		filter.addAction("receive_msg_doc");
		// Only senders holding PushService.MSG_PERMISSION can deliver to this receiver; it is
		// unregistered in onDestroy, so the two calls must stay paired on the same activity.
		getActivity().registerReceiver(broadCast, filter, PushService.MSG_PERMISSION, null);
		keeper=new SingleChatKeeper(getActivity());
		// Marks the session's stored messages read on a worker thread, keeping the database write
		// off the main thread.
		new Thread(new Runnable() {				
			@Override
			public void run() {
				keeper.updateRead(diagnoseModel.getSessionid());	
			}
		}).start();
	}

	/**
	 * Receives pushed messages for every session and keeps only those whose session id matches
	 * this chat. A kept message is tagged as incoming and appended; the list scrolls to it only if
	 * the user was already at the bottom.
	 */
	private class ReciveMessageBroadCast extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
		    // The "msg" extra must be a serializable MessageContainerModel with a non-null session
		    // id.
		    MessageContainerModel messageContainerModel=(MessageContainerModel) intent.getSerializableExtra("msg");
		    String id=messageContainerModel.getSessionid();
		    if(!id.equals(diagnoseModel.getSessionid()))
		    	return ;
		    ChatModel chatModel=messageContainerModel.getContent();
		    chatModel.setItemTag(2);
		    LogUtil.error("接收成功:"+chatModel.getContent());
		    list.add(messageContainerModel);
		    adapter.notifyDataSetChanged();
		    if(isLast)
		    chartContent.setSelection(list.size());
		}
		
	}
	
	
	
	@Override
	public void onDestroy() {
		getActivity().unregisterReceiver(broadCast);
		super.onDestroy();
	}

	@Override
	public void onStop() {
		super.onStop();
		// Stops any voice playback started by the adapter when the fragment is no longer visible.
		adapter.stopSound();
	}

	/**
	 * One-based page index for keeper.searchBySession. Page 1 loads in onCreateView, and each
	 * pull-to-refresh increments it before loading the next, older page.
	 */
	int page=1;
	/**
	 * Walks backward so that removing an item never shifts an unchecked one. For example, with
	 * items 0 and 1 both from "manager", a forward loop would remove 0, move the old item 1 to
	 * index 0 and skip it. getSend() must not return null.
	 */
	private List<MessageContainerModel> getList() {
		// 从本地读取当前页消息，去掉由manager发送的消息
		List<MessageContainerModel> lists= keeper.searchBySession(diagnoseModel.getSessionid(), page);
		for(int i=lists.size()-1;i>=0;i--){
			MessageContainerModel tempModel=lists.get(i);
			if(tempModel.getSend().equals("manager"))
				lists.remove(i);
		}
		return lists;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.fragment_chat, null);
		createHidden();
		createShow();
		inputMethodManager = (InputMethodManager) getActivity()
				.getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
		refreshListView=(PullToRefreshListView) view.findViewById(R.id.list_chartContent);
		// Pulling is allowed only from the top, so refreshing always means loading earlier
		// history.
		refreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		refreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				//刷新
				page++;
				new Thread(new Runnable() {			
					@Override
					public void run() {
						handler.obtainMessage(100, getList()).sendToTarget();
					}
				}).start();

			}
		});
		chartContent = refreshListView.getRefreshableView();
		// Keeps the view pinned to the newest row whenever the data changes.
		chartContent.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
		chartContent.setDivider(null);
		chartContent.setDividerHeight(PhoneMsgUtil.dip2px(getActivity(), 20));
		chartContent.setOnScrollListener(new AbsListView.OnScrollListener() {		
			@Override
			public void onScrollStateChanged(AbsListView absListView, int scrollState) {
				
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				if(firstVisibleItem==0)
					LogUtil.error("滑到顶部");
				// isLast is true when the last row is visible; for example, first=5, visible=5,
				// total=10 gives 10 == 10, so new messages auto-scroll.
				if(visibleItemCount+firstVisibleItem==totalItemCount){
					LogUtil.error("滑到底部");					
					isLast=true;
				}else{
					isLast=false;
				}
			}
		});
		recodeStateView = (RecodingView) view.findViewById(R.id.recodeStateView);
		recoderbutton = (ImageView) view.findViewById(R.id.recoderbutton);
		recodeChart = (TextView) view.findViewById(R.id.recode_chart);
		parentEdit = view.findViewById(R.id.parent_edit);
		changeBtn = (TextView) view.findViewById(R.id.btn_chart_change);
		addBtn = (ImageView) view.findViewById(R.id.btn_chart_add);
		editChart = (EditText) view.findViewById(R.id.edit_chart);
		// Shows the send button only while the field has text. btnChart's click handler checks
		// that visibility to decide between sending and toggling the grid.
		editChart.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (editChart.getEditableText().toString().length() == 0) {
					addBtn.setVisibility(View.VISIBLE);
					changeBtn.setVisibility(View.GONE);
				} else {
					addBtn.setVisibility(View.GONE);
					changeBtn.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		inputType = (GridView) view.findViewById(R.id.parent_inputType);
		// The entry order from initInputType decides what each grid position does in onItemClick.
		inputType.setAdapter(new MainWorkAdapter(getActivity(), initInputType()));
		inputType.setVisibility(View.GONE);
		btnChart = view.findViewById(R.id.btn_chart);
		addListener();
		// Runs synchronously on the main thread and appends page 1 after the initial messages that
		// onCreate added.
		list.addAll(getList());
		adapter = new ChatAdapter(getActivity(), list);
		if(!TextUtils.isEmpty(nickName)){			
			adapter.setNickName(nickName);		
		}
		if(!TextUtils.isEmpty(portrait)){
			LogUtil.error("portrait:"+portrait);
			adapter.setPortrait("http://media.example/"+portrait);
		}
		adapter.setMyName(((MainApplication)getActivity().getApplication()).getBaseUserModel().getNickName());
		adapter.setMyPortrait("http://media.example/"+((MainApplication)getActivity().getApplication()).getBaseUserModel().getPortrait());
		adapter.setListView(chartContent);
		chartContent.setAdapter(adapter);
		// Scrolls to the end so the chat opens on its latest message.
		chartContent.setSelection(list.size());	
		if(diagnoseModel.getStatus().equals("close"))
			closeChatLayout();
		return view;
	}

	/**
	 * Builds eight entries whose index i must match case i in onItemClick. The chart_type string
	 * array must have at least eight items, or this throws.
	 */
	private ArrayList<HashMap<String, Object>> initInputType() {
		String[] chartType = getResources()
				.getStringArray(R.array.chart_type);
		ArrayList<HashMap<String, Object>> arrayList = new ArrayList<HashMap<String, Object>>();
		arrayList.add(buildTypeMap(R.drawable.chart_send_image_click,
				chartType[0]));
		arrayList.add(buildTypeMap(R.drawable.chart_send_camera_click,
				chartType[1]));
		arrayList.add(buildTypeMap(R.drawable.chart_send_fastrelpy_click,
				chartType[2]));
		arrayList.add(buildTypeMap(R.drawable.chart_send_doc_click,
				chartType[3]));
		arrayList.add(buildTypeMap(R.drawable.chart_send_visite_click,
				chartType[4]));
		arrayList.add(buildTypeMap(R.drawable.chart_send_time_click,
				chartType[5]));
		arrayList.add(buildTypeMap(R.drawable.chart_send_addno_click,
				chartType[6]));
		arrayList.add(buildTypeMap(R.drawable.chart_close_click,
				chartType[7]));
		return arrayList;
	}

	/**
	 * Each grid entry is a map with "image" holding a drawable id and "title" holding its label,
	 * the shape handed to MainWorkAdapter.
	 */
	private HashMap<String, Object> buildTypeMap(int imageRes, String title) {
		HashMap<String, Object> hashMap = new HashMap<String, Object>();
		hashMap.put("image", imageRes);
		hashMap.put("title", title);
		return hashMap;
	}

	private void createShow() {

	}

	private void createHidden() {

	}

	private void addListener() {
		// Toggles between the hold-to-talk button and the text field, hiding the grid either way
		// and hiding or forcing the soft keyboard to match the mode shown.
		recoderbutton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (recodeChart.getVisibility() == View.GONE) {
					inputType.setVisibility(View.GONE);
					recoderbutton.setImageResource(R.drawable.tool_ic_pen_click);
					inputMethodManager.hideSoftInputFromWindow(editChart
							.getWindowToken(), 0);
					recodeChart.setVisibility(View.VISIBLE);
					editChart.setVisibility(View.GONE);
				} else {
					inputType.setVisibility(View.GONE);

					recodeChart.setVisibility(View.GONE);
					editChart.setVisibility(View.VISIBLE);
					editChart.requestFocus();
					recoderbutton.setImageResource(R.drawable.tool_ic_vioce_click);
					inputMethodManager.showSoftInput(editChart,
							InputMethodManager.SHOW_FORCED);
				}
			}
		});
		soundsUtil = new SoundsUtil();
		// Returns true for every event so that this view receives the whole gesture; without that,
		// MOVE and UP would not reach it.
		recodeChart.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int action = event.getAction();
				switch (action) {
				case MotionEvent.ACTION_DOWN:
					LogUtil.error("ACTION_DOWN");
					// The press time and the starting y are captured here for the length check and
					// the cancel check on release.
					touchdownTime = System.currentTimeMillis();
					recodeChart
							.setBackgroundResource(R.drawable.bg_voicebutton_pressed);
					recodeChart.setTextColor(Color.WHITE);
					recodeChart.setText("松开 发送");
					oldY = (int) event.getY(); // 记录初始y
					recodeStateView.setVisibility(View.VISIBLE);
					recodeStateView.startRecode();
					try {
						// Records to a file named after the current millis under the recorder
						// directory. If starting fails, recoderUrl becomes null, so releasing
						// sends nothing.
						recoderUrl = soundsUtil
								.startRecode(new RecoderConstants(getActivity()).RECODER__PATH()
										+ System.currentTimeMillis() + ".amr");
					} catch (IOException e) {
						LogUtil.error(e.getMessage());
						recoderUrl = null;
						recodeChart.setText("录音出错 抬起重试");
						recodeChart.setBackgroundResource(R.drawable.bg_voicebutton_normal);
					}

					break;
				case MotionEvent.ACTION_MOVE:
					// Distance is measured in either vertical direction; more than 300 pixels arms
					// cancel mode.
					nowY = Math.abs((int) event.getY() - oldY);// 距初始y的滑动距离
					if (nowY > 300) {// 滑动超过300显示取消发送文字
						recodeChart.setText("抬起手指 取消发送");
						recodeStateView.changeState(false);
					} else {
						recodeChart.setText("松开 发送");
						recodeStateView.changeState(true);
					}
					break;
				case MotionEvent.ACTION_UP:
					LogUtil.error("UP");
					recodeChart.setBackgroundResource(R.drawable.bg_voicebutton_normal);
					recodeChart.setText("按住 说话");
					recodeChart.setTextColor(getResources().getColor(
							R.color.content));
					soundsUtil.stopRecode();
					recodeStateView.stopRecode();
					recodeStateView.setVisibility(View.GONE);
					long uptime = System.currentTimeMillis();
					// The time difference is cast to int and then divided down to whole seconds.
					// For example, 2500 ms gives 2, which is sent, while 1900 ms gives 1, which is
					// rejected as too short.
					int recodertime = (int) (uptime - touchdownTime) / 1000;
					if (nowY > 300) {

						// In cancel mode the recorded file is deleted instead of sent.
						if (!TextUtils.isEmpty(recoderUrl)) {
							File file = new File(recoderUrl);
							if (file.exists()) {
								file.delete();
							}
						}
					} else {
						if (recodertime<2) {
							ToolsUtil.makeToast(getActivity(),
									"录音时间太短，取消发送");
						} else if (!TextUtils.isEmpty(recoderUrl)) {
							// The local bubble is added first with the duration as its time;
							// updateSound then uploads the file and sends the returned key with
							// the same duration.
							buildSendModel(ChatContentType.sound.name(), recoderUrl,null,null,String.valueOf(recodertime));
							updateSound(recoderUrl,recodertime);
						}
					}

					break;
				// A cancelled gesture stops recording without sending or deleting the file.
				case MotionEvent.ACTION_CANCEL:
					recodeChart.setBackgroundResource(R.drawable.bg_voicebutton_normal);
					recodeChart.setText("按住 说话");
					recodeChart.setTextColor(getResources().getColor(
							R.color.content));

					soundsUtil.stopRecode();
					recodeStateView.stopRecode();
					recodeStateView.setVisibility(View.GONE);
					break;
				}
				return true;
			}
		});
		// Handles four cases in order. With text present, it sends. With the grid open, it closes
		// the grid and opens the keyboard. With the keyboard active, it hides the keyboard and
		// shows the grid after a delay. Otherwise it shows the grid.
		btnChart.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				recodeChart.setVisibility(View.GONE);
				editChart.setVisibility(View.VISIBLE);
				if (changeBtn.getVisibility() == View.VISIBLE) {
					String msg = editChart.getEditableText().toString();
					 // The local bubble is added before sendMsg because sendMsg takes
					 // list.size()-1 as the logged index of the message it sends.
					 buildSendModel(ChatContentType.txt.name(), msg, null, null);
					 sendMsg(ChatContentType.txt.name(), msg, null, null);
					editChart.setText("");
					chartContent.setSelection(chartContent.getCount());
				} else if (inputType.getVisibility() == View.VISIBLE) {
					inputType.setVisibility(View.GONE);
					editChart.requestFocus();
					recoderbutton.setImageResource(R.drawable.tool_ic_vioce_click);
					inputMethodManager.showSoftInput(editChart,
							InputMethodManager.SHOW_FORCED);
				} else if (inputMethodManager.isActive(editChart)) {
					inputMethodManager.hideSoftInputFromWindow(editChart
							.getWindowToken(), 0);
					// Waits 500 ms off the main thread for the keyboard to go before showing the
					// grid; the view change is posted back with runOnUiThread because views may
					// only be touched on the UI thread.
					new Thread(new Runnable() {

						@Override
						public void run() {
							try {
								Thread.sleep(500);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							getActivity().runOnUiThread(new Runnable() {

								@Override
								public void run() {
									inputType.setVisibility(View.VISIBLE);
								}
							});
						}
					}).start();
				} else {
					recoderbutton.setImageResource(R.drawable.tool_ic_vioce_click);
					inputType.setVisibility(View.VISIBLE);
				}
			}

		});
		editChart.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Only closes the grid; returning false lets the field still take focus and place
				// the cursor as usual.
				if (MotionEvent.ACTION_UP == event.getAction()) {
					inputType.setVisibility(View.GONE);
				}
				return false;
			}
		});
		inputType.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				switch (position) {
				case 0:
					// Album and camera go through the host's takePhotoDialog; the chosen image
					// comes back through onResult.
					if(getActivity() instanceof ChatActivity){
						((ChatActivity) getActivity()).takePhotoDialog.getAlbumPhoto();
					}else if(getActivity() instanceof ChatOnlyActivity){
						((ChatOnlyActivity) getActivity()).takePhotoDialog.getAlbumPhoto();
					}
					break;
				case 1:
					if(getActivity() instanceof ChatActivity){
						((ChatActivity) getActivity()).takePhotoDialog.getTakePhoto();
					}else if(getActivity() instanceof ChatOnlyActivity){
						((ChatOnlyActivity) getActivity()).takePhotoDialog.getTakePhoto();
					}
					break;
				case 2:
					startActivityForResult(new Intent(getActivity(),
							FastReplyActivity.class), fastReplay);
					break;
				case 3:
					Intent intent=new Intent(getActivity(),PublishedDocActivity.class);
					intent.putExtra("type", 1);
					startActivityForResult(intent,publishedDoc);
					break;
				case 4:
					startActivityForResult(new Intent(getActivity(),
							VisitPlanActivity.class), visitPlan);
					break;
				case 5:
					Intent intent1=new Intent(getActivity(),DiagnoseTimeActivity.class);
					intent1.putExtra("type", 1);
					startActivityForResult(intent1,diagnoseTime);
					break;
				case 6:
					startActivityForResult(new Intent(getActivity(),
							AddCodeActivity.class).putExtra("patientId", userId), addcode);
					break;
				case 7:
					// Opens the close dialog; the input area is hidden only after it reports
					// success.
					closeChat();
					
					break;
				}

			}
		});
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		LogUtil.error("onActivityResult in fragment:"+resultCode +";"+requestCode);
		if(resultCode==Activity.RESULT_OK){
			switch (requestCode) {
			case fastReplay:
				FastReplyModel fastReplyModel = data.getParcelableExtra("model");
				buildSendModel(ChatContentType.txt.name(), fastReplyModel.getContent(), null, null);
				sendMsg(ChatContentType.txt.name(), fastReplyModel.getContent(), null, null);
				break;
			case publishedDoc:
				DocModel docModel = data.getParcelableExtra("model");
				buildSendModel(ChatContentType.web.name(), docModel.getTitle(), docModel.getUrl(), docModel.getImg());
				sendMsg(ChatContentType.web.name(), docModel.getTitle(), docModel.getUrl(), docModel.getImg());
				break;
			case visitPlan:
				ArrayList<VisitPlanModel> lists = data.getParcelableArrayListExtra("models");
				// The title comes first, then each plan on its own line as content, two spaces and
				// time. For example, title T with plans (A,t1) and (B,t2) gives "T\r\nA  t1\r\nB
				// t2".
				StringBuffer stringBuffer=new StringBuffer(data.getStringExtra("title"));
				for (int i = 0; i < lists.size(); i++) {
					VisitPlanModel model = lists.get(i);
					stringBuffer.append("\r\n");
					stringBuffer.append(model.getContent() + "  "
							+ model.getTaskTime());
				}
				buildSendModel(ChatContentType.txt.name(), stringBuffer.toString(), null, null);
				sendMsg(ChatContentType.txt.name(), stringBuffer.toString(), null, null);
				break;
			case diagnoseTime:
				String times=data.getStringExtra("text");
				buildSendModel(ChatContentType.txt.name(), times, null, null);
				sendMsg(ChatContentType.txt.name(), times, null, null);
				break;
			case addcode:
				buildSendModel(ChatContentType.txt.name(), data.getStringExtra("string"), null, null);
				sendMsg(ChatContentType.txt.name(), data.getStringExtra("string"), null, null);
				break;
			default:
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Posts a message to the push endpoint for this session. A "web" message without a url only
	 * shows a toast and sends no request, which matches buildSendModel also skipping the local
	 * bubble. pos is used only in log lines.
	 */
	private void sendMsg(String type, String content, String url, String img){
		final int pos=list.size()-1;
		RequestInfo info=new RequestInfo();
		info.url="https://chat.example:3000/iface/token/message/push";
		info.params.put("sessionid", diagnoseModel.getSessionid());
		info.params.put("type", type);
		info.params.put("content", content);
		if(type.equals("web")&&TextUtils.isEmpty(url)){
			ToolsUtil.makeToast(getActivity(), "url 为空");
		}else{
			if(!TextUtils.isEmpty(url))
				info.params.put("url", url);
			if(!TextUtils.isEmpty(img))
				info.params.put("img", img);
		info.headers.put("token", ((MainApplication) chartContent.getContext().getApplicationContext()).getAccount().getToken());//上传完成时可能已离开页面
		new HttpTools(getActivity()).post(info, new HttpCallback() {
			
			@Override
			public void onStart() {
				LogUtil.error("onStart:");
			}
			
			@Override
			public void onResult(String string) {
				try {
					// The reply is parsed into a code and a message. The code E0014 hides the
					// input area; any other failing code, or an unparsable reply, shows a
					// send-failure toast.
					String[] strings=ParentActivity.parseJsonContent(string);
					if(!BaseSimpleConstants.isOK(strings[0])){
						if(strings[0].equals("E0014")){
							ToolsUtil.makeToast(getActivity(), "会话已被关闭");
							closeChatLayout();
						}else{
							ToolsUtil.makeToast(getActivity(), "信息发送失败");
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
					ToolsUtil.makeToast(getActivity(), "信息发送失败");
				}
				LogUtil.error("第"+pos+"条数据发送:onResult:"+string);
			}
			
			@Override
			public void onLoading(long count, long current) {
			}
			
			@Override
			public void onFinish() {
			}
			
			@Override
			public void onError(Exception exception) {
				ToolsUtil.makeToast(getActivity(), "信息发送失败");
				LogUtil.error("第"+pos+"条数据发送失败，onError:"+exception.getMessage());
			}
			
			@Override
			public void onCancelled() {
			}
		});
		}
	}
	
	/**
	 * Same request as the four-argument sendMsg, plus a "time" parameter used for voice length. A
	 * failing reply shows the server's own message rather than a fixed text.
	 */
	private void sendMsg(String type, String content, String url, String img, String time){
		final int pos=list.size()-1;
		RequestInfo info=new RequestInfo();
		info.url="https://chat.example:3000/iface/token/message/push";
		info.params.put("sessionid", diagnoseModel.getSessionid());
		info.params.put("type", type);
		info.params.put("content", content);
		if(type.equals("web")&&TextUtils.isEmpty(url)){
			ToolsUtil.makeToast(getActivity(), "url 为空");
		}else{
			if(!TextUtils.isEmpty(url))
				info.params.put("url", url);
			if(!TextUtils.isEmpty(img))
				info.params.put("img", img);
			if(!TextUtils.isEmpty(time))
				info.params.put("time", time);
		info.headers.put("token", ((MainApplication) chartContent.getContext().getApplicationContext()).getAccount().getToken());//上传完成时可能已离开页面
		new HttpTools(getActivity()).post(info, new HttpCallback() {
			
			@Override
			public void onStart() {
				LogUtil.error("onStart:");
			}
			
			@Override
			public void onResult(String string) {
				LogUtil.error("第"+pos+"条数据发送成功，onResult:"+string);
				try {
					String[] strings=ParentActivity.parseJsonContent(string);
					if(!BaseSimpleConstants.isOK(strings[0])){
						ToolsUtil.makeToast(chartContent.getContext(), strings[1]);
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
			public void onError(Exception exception) {
				ToolsUtil.makeToast(chartContent.getContext(), "信息发送失败");
				LogUtil.error("第"+pos+"条数据发送失败，onError:"+exception.getMessage());
			}
			
			@Override
			public void onCancelled() {
			}
		});
		}
	}

	@Override
	public void onResult(Drawable drawable, String path) {
		LogUtil.error("path:"+path);
		buildSendModel("img", path, null, null);
		updateImage(path);
	}
	
	private void updateImage(String path){  
		UpdataEntity updataEntity=new UpdataEntity(new HttpTools(getActivity()), new UploadCallback() {
			
			@Override
			public void start() {
				
			}
			
			@Override
			public void progress(long cur, long count) {
				
			}
			
			@Override
			public void onError(Exception exception) {
				ToolsUtil.makeToast(chartContent.getContext(), "信息发送失败");
			}
			
			@Override
			public void success(String key) {
				LogUtil.error("key:"+key);
				// The server receives the upload key as the content, while the local bubble keeps
				// the file path.
				sendMsg("img", key, null, null);
			}
		});
		// Uploads with the account token and the "message_img" tag; the callback sends the message
		// only after a successful upload.
		updataEntity.updata(path, ((MainApplication)getActivity().getApplication()).getAccount().getToken(),"message_img");
	}
	
	private void updateSound(String path,final int recodertime){  
		UpdataEntity updataEntity=new UpdataEntity(new HttpTools(getActivity()), new UploadCallback() {
			
			@Override
			public void start() {
				
			}
			
			@Override
			public void progress(long cur, long count) {
				LogUtil.error("cur:"+cur+";count:"+count);
			}
			
			@Override
			public void onError(Exception exception) {
				ToolsUtil.makeToast(chartContent.getContext(), "信息发送失败");
			}
			
			@Override
			public void success(String key) {
				LogUtil.error("key:"+key);
				sendMsg(ChatContentType.sound.name(), key, null, null, String.valueOf(recodertime));
			}
		});
		// Uses the same upload call and tag as image messages, and sends the key as a sound
		// message with its duration.
		updataEntity.updata(path, ((MainApplication)getActivity().getApplication()).getAccount().getToken(),"message_img");
	}
	
	/**
	 * Same as the four-argument buildSendModel but also stores time, which voice messages use for
	 * their length in seconds.
	 */
	private void buildSendModel(String type, String content, String url, String img, String time){
		ChatModel chatSendModel = new ChatModel();
		chatSendModel.setType(type);
		chatSendModel.setContent(content);
		chatSendModel.setItemTag(1);//发送标识
		chatSendModel.setRead(true);
		// A "web" message without a url only shows a toast and never reaches the list or storage.
		if (type.equals("web") && TextUtils.isEmpty(url)) {
			ToolsUtil.makeToast(getActivity(), "url 为空");
		} else {
			if (!TextUtils.isEmpty(url))
				chatSendModel.setUrl(url);
			if (!TextUtils.isEmpty(img))
				chatSendModel.setImg(img);
			if (!TextUtils.isEmpty(time))
				chatSendModel.setTime(time);
			addModelNotify(chatSendModel);
		}
	}
	private void buildSendModel(String type, String content, String url, String img){
		ChatModel chatSendModel = new ChatModel();
		chatSendModel.setType(type);
		chatSendModel.setContent(content);
		chatSendModel.setItemTag(1);//发送标识
		chatSendModel.setRead(true);
		if (type.equals("web") && TextUtils.isEmpty(url)) {
			ToolsUtil.makeToast(getActivity(), "url 为空");
		} else {
			if (!TextUtils.isEmpty(url))
				chatSendModel.setUrl(url);
			if (!TextUtils.isEmpty(img))
				chatSendModel.setImg(img);
			addModelNotify(chatSendModel);
		}
	}
	/**
	 * Wraps the outgoing model in a "talk" container for this session, stamped with the current
	 * millis and the account uid as sender. It then appends, refreshes and scrolls if the user was
	 * at the bottom, and stores it.
	 */
	private void addModelNotify(ChatModel model){
		MessageContainerModel messageContainerModel=new MessageContainerModel();
		messageContainerModel.setSessionid(diagnoseModel.getSessionid());
		messageContainerModel.setType("talk");
		messageContainerModel.setContent(model);
		messageContainerModel.setTime(String.valueOf(System.currentTimeMillis()));
		messageContainerModel.setSend(((MainApplication) getActivity().getApplication()).getAccount().getUid());
		LogUtil.error("isLast:"+isLast);
		list.add(messageContainerModel);
		adapter.notifyDataSetChanged();
		if (isLast) {			
			chartContent.setSelection(list.size());
		}
		// Stored so later history pages include it; its sender is the account uid, so getList
		// keeps it.
		keeper.save(messageContainerModel);

	}

	@Override
	public void onResume() {
		super.onResume();
		// Page tracking is started here and ended in onPause, so the two calls stay paired for
		// each visible period.
		MobclickAgent.onPageStart(ToolsUtil.getClassName(this.getClass()));
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(ToolsUtil.getClassName(this.getClass()));
	}
	
	/**
	 * Handles message 100 from the refresh thread by inserting the loaded page right after the
	 * initial messages and ahead of pages already shown. For example, with 2 initial messages and
	 * list [i0,i1,a,b], page [c,d] gives [i0,i1,c,d,a,b].
	 */
	Handler handler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			if (msg.what == 100) {
				// the list changes on the main thread only, where the ListView lays it out
				list.addAll(diagnoseModel.getInitMessage().size(), (List<MessageContainerModel>) msg.obj);
				adapter.notifyDataSetChanged();
				// Ends the pull-to-refresh spinner even when the page came back empty.
				refreshListView.onRefreshComplete();
				
			}
			return false;
		}
	});
	
	/**
	 * Starts true so that messages arriving before any scroll callback still auto-scroll; onScroll
	 * keeps it current afterwards.
	 */
	private boolean isLast=true;

}
