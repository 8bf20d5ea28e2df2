/*
 * Shows the doctor's workbench: a satisfaction score, patient, consultation, schedule and
 * appointment counts, the newest unread message and a grid of shortcuts to other screens. Each
 * onResume reloads the user profile through getBaseData; when it arrives, the profile is stored in
 * MainApplication and resetData fires four more requests that fill the counters. The message
 * preview is filled in two ways: from SingleChatKeeper on resume, and from a broadcast receiver
 * while the fragment lives. onAttach must store the host activity before onCreate runs, because
 * onCreate uses it to register the receiver, and onDestroy unregisters it.
 */
package cn.drateria.edao.doctor.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.drateria.edao.doctor.R;
import cn.drateria.edao.doctor.activity.DiagnoseReservationActivity;
import cn.drateria.edao.doctor.activity.DiagnoseTimeActivity;
import cn.drateria.edao.doctor.activity.GroupDiagnoseActivity;
import cn.drateria.edao.doctor.activity.LoginActivity;
import cn.drateria.edao.doctor.activity.MessageActivity;
import cn.drateria.edao.doctor.activity.PatientGroupMsgActivity;
import cn.drateria.edao.doctor.activity.PatientManagerActivity;
import cn.drateria.edao.doctor.activity.PublishedDocActivity;
import cn.drateria.edao.doctor.activity.ScheduleActivity;
import cn.drateria.edao.doctor.adapter.MainWorkAdapter;
import cn.drateria.edao.doctor.application.MainApplication;
import cn.drateria.edao.doctor.application.ParentActivity;
import cn.drateria.edao.doctor.application.ParentFragment;
import cn.drateria.edao.doctor.db.SingleChatKeeper;
import cn.drateria.edao.doctor.model.BaseUserModel;
import cn.drateria.edao.doctor.model.MessageContainerModel;
import cn.drateria.edao.doctor.util.DoctorUtil;

import com.android.volley.ext.HttpCallback;
import com.android.volley.ext.RequestInfo;
import com.android.volley.ext.tools.HttpTools;
import com.google.gson.Gson;
import com.nigel.library.constants.BaseSimpleConstants;
import com.nigel.library.util.DateFormatUtil;
import com.nigel.library.util.LogUtil;
import com.nigel.library.util.PhoneMsgUtil;
import com.nigel.library.util.ScreenManager;
import com.nigel.library.util.ToolsUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 工作
 * 
 */
public class MainWorkFragment extends ParentFragment {
	/**
	 * Counter views filled by resetData and its requests, and the message preview pair updated by
	 * onResume and the receiver.
	 */
	private TextView satisfaction, patientNumber, answerNumber, newMsgNumber,
			newMsgContent, scheduleNumber, appointNumber;
	private GridView gridView;
	private View view;
	/**
	 * Host activity captured in onAttach; every intent, request and receiver call in this class
	 * goes through it.
	 */
	private Activity activity;
	private MainApplication mainApplication;
	private View newMessageLayout;
	/**
	 * Registered in onCreate and unregistered in onDestroy, so it only updates views while the
	 * fragment exists.
	 */
	private ReciveMessageBroadCast broadCast;
	/**
	 * Local unread-message store read for the preview text and the unread count.
	 */
	private SingleChatKeeper keeper;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// Relies on onAttach having already set activity, which the fragment lifecycle does before
		// onCreate.
		mainApplication = (MainApplication) activity.getApplication();
		broadCast = new ReciveMessageBroadCast();
		IntentFilter filter = new IntentFilter();
		filter.addAction("receive_msg_doc");
		activity.registerReceiver(broadCast, filter);
		keeper = new SingleChatKeeper(activity);
	}

	@Override
	public void onAttach(Activity activity) {

		super.onAttach(activity);
		this.activity = activity;
	}

	@Override
	public void onDestroy() {
		// Must use the same activity that registered the receiver in onCreate, or unregistering
		// fails.
		activity.unregisterReceiver(broadCast);
		super.onDestroy();
	}

	@SuppressWarnings("null")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The inflated view is kept across calls so the counters and listeners are built only
		// once.
		if (view == null) {
			LogUtil.error("准备初始化onCreateView    ");
			view = inflater.inflate(R.layout.fragment_main_work, container,
					false);

			int statusBarHeight = ParentActivity.getStatusBarHeight(activity);
			// If the status bar height cannot be read, a 20dp fallback keeps the top spacer from
			// collapsing to zero height.
			if (statusBarHeight <= 0) {
				statusBarHeight = PhoneMsgUtil.dip2px(activity, 20f);
			}
			// Sizes the top spacer to the status bar height so the content starts below the status
			// bar.
			view.findViewById(R.id.top_tab_view).setLayoutParams(
					new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT,
							statusBarHeight));

			satisfaction = (TextView) view
					.findViewById(R.id.main_work_satisfaction);// 满意度
			patientNumber = (TextView) view
					.findViewById(R.id.main_work_patient_number);// 患者数量
			answerNumber = (TextView) view
					.findViewById(R.id.main_work_answer_number);// 问诊数量
			newMsgNumber = (TextView) view
					.findViewById(R.id.main_work_newmsg_number);// 新消息数量
			newMessageLayout = view.findViewById(R.id.new_message_layout);
			newMessageLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(activity, MessageActivity.class);
					startActivity(intent);
				}
			});
			newMsgContent = (TextView) view
					.findViewById(R.id.main_work_newmsg_content);// 新消息内容
			scheduleNumber = (TextView) view
					.findViewById(R.id.main_work_schedule_number);// 今日日程数量
			appointNumber = (TextView) view
					.findViewById(R.id.main_work_appointment_number);// 今日预约数量
			view.findViewById(R.id.main_work_schedule).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(activity,
									ScheduleActivity.class);
							startActivity(intent);
						}
					});
			view.findViewById(R.id.main_work_diagnose).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(activity,
									DiagnoseReservationActivity.class);
							startActivity(intent);
						}
					});
			// Grid positions come from the order of initInputType, and the switch below relies on
			// that same order.
			gridView = (GridView) view.findViewById(R.id.parent_bottom);
			MainWorkAdapter adapter = new MainWorkAdapter(activity,
					initInputType());
			gridView.setAdapter(adapter);
			gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// Positions 0 to 5 match the six entries built in initInputType, so adding or
					// reordering a tile means changing both places. Positions 1 and 5 open the
					// same screen and differ only in the "type" extra, 0 or 1.
					switch (position) {
					case 0:// 桌面宣教
						Intent intent = new Intent(activity,
								PublishedDocActivity.class);
						intent.putExtra("type", 0);
						startActivity(intent);
						break;
					case 1: // 我的患者
						Intent intent2 = new Intent(activity,
								PatientManagerActivity.class);
						intent2.putExtra("type", 0);
						startActivity(intent2);
						break;
					case 2:// 问诊时间设置
						Intent intent3 = new Intent(activity,
								DiagnoseTimeActivity.class);
						intent3.putExtra("type", 0);
						startActivity(intent3);
						break;
					case 3: // 群发消息
						Intent intent4 = new Intent(activity,
								PatientGroupMsgActivity.class);
						startActivity(intent4);
						break;
					case 4: // 群诊
						Intent intent5 = new Intent(activity, GroupDiagnoseActivity.class);
						startActivity(intent5);
						break;
					case 5:
						Intent intent6 = new Intent(activity,
								PatientManagerActivity.class); //新建患者
						intent6.putExtra("type", 1);
						startActivity(intent6);
						break;

					}

				}

			});
		} else {
			// On reuse the cached view may still be attached to its previous container, and a view
			// can have only one parent, so it is detached before it is returned.
			ViewGroup parent = (ViewGroup) view.getParent();
			if (parent != null) {
				parent.removeView(view);
			}
		}

		return view;
	}

	/**
	 * Builds the six grid entries in display order by pairing each drawable with the label at the
	 * same index of the mainwork_bottom string array, which must hold at least six items.
	 */
	private ArrayList<HashMap<String, Object>> initInputType() {
		String[] chartType = getResources()
				.getStringArray(R.array.mainwork_bottom);
		ArrayList<HashMap<String, Object>> typeArrayList = new ArrayList<>();
		typeArrayList.add(buildTypeMap(R.drawable.click_desk_edu, chartType[0]));
		typeArrayList.add(buildTypeMap(R.drawable.click_desk_mypatient,
				chartType[1]));
		typeArrayList.add(buildTypeMap(R.drawable.click_desk_diagnosetime,
				chartType[2]));
		typeArrayList.add(buildTypeMap(R.drawable.click_desk_sendgroup,
				chartType[3]));
		typeArrayList.add(buildTypeMap(R.drawable.click_diagnose_center,
				chartType[4]));
		typeArrayList.add(buildTypeMap(R.drawable.click_desk_sendmsg,
				chartType[5]));
		return typeArrayList;
	}

	/**
	 * Each grid item is a map with the drawable id under "image" and the label under "title".
	 */
	private HashMap<String, Object> buildTypeMap(int img, String type) {
		HashMap<String, Object> hashMap = new HashMap<>();
		hashMap.put("image", img);
		hashMap.put("title", type);
		return hashMap;
	}

	/**
	 * Needs the BaseUserModel that getBaseData stores just before calling this method, then starts
	 * the four counter requests for today's date.
	 */
	private void resetData() {
		// Satisfaction is 100 minus the share of low ratings, with integer truncation. For
		// example, low = 3 and appraiseCount = 40 gives 300 / 40 = 7.5, cut to 7, so 93 is shown.
		// With no appraisals, n stays 0 and 100 is shown.
		int n = 0;
		if (mainApplication.getBaseUserModel().getAppraiseCount() != 0) {
			n = (int) (mainApplication.getBaseUserModel().getLow() * 100f / mainApplication
					.getBaseUserModel().getAppraiseCount());
		}
		satisfaction.setText((100 - n) + "");
		String todoayStr = DateFormatUtil.formatDateToString(new Date(),
				"yyyy-MM-dd");
		getDataByDay(todoayStr);
		getScheduleDataByDay(todoayStr);
		getPatientNumData();
		getDiagnoseNumData();

	}

	/**
	 * 获取今日预约数
	 * 
	 * @param time
	 *            当天日期格式为：yyyy-MM-dd
	 **/
	private void getDataByDay(String time) {
		RequestInfo requestInfo = new RequestInfo();
		// Posts today's date with page 1 and shows the "count" field of the response body as the
		// appointment count.
		requestInfo.url = "https://api.example:3000/iface/token/work/offline/day";
		requestInfo.params.put("time", time);
		requestInfo.params.put("page", "1");
		requestInfo.headers.put("token", mainApplication.getAccount().getToken());
		HttpTools httpTools = new HttpTools(activity);
		httpTools.post(requestInfo, new HttpCallback() {
			@Override
			public void onStart() {
			}

			@Override
			public void onLoading(long count, long current) {
			}

			@Override
			public void onCancelled() {
			}

			@Override
			public void onFinish() {
			}

			@Override
			public void onResult(String string) {
				LogUtil.error("getDataByDay onResult:" + string);
				try {
					String[] s = ParentActivity.parseJsonContent(string);
					// A non-OK status leaves the previous appointment number on screen.
					if (BaseSimpleConstants.isOK(s[0])) {
						JSONObject jsonObject = new JSONObject(s[1]);
						appointNumber.setText("" + jsonObject.getInt("count"));

					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onError(Exception e) {
				LogUtil.error("getDataByDay onError:" + e.getMessage());

			}
		});
	}

	/**
	 * 获取今日日程数
	 * 
	 * @param time
	 *            当天日期格式为：yyyy-MM-dd
	 */
	private void getScheduleDataByDay(String time) {
		RequestInfo requestInfo = new RequestInfo();
		// Same request shape as getDataByDay, but the "count" goes into the schedule counter. This
		// overwrites any local adjustment made in onResume once the response arrives.
		requestInfo.url = "https://api.example:3000/iface/token/user/work/day";
		requestInfo.params.put("time", time);
		requestInfo.params.put("page", "1");
		requestInfo.headers.put("token", mainApplication.getAccount().getToken());
		HttpTools httpTools = new HttpTools(activity);
		httpTools.post(requestInfo, new HttpCallback() {
			@Override
			public void onStart() {
			}

			@Override
			public void onLoading(long count, long current) {
			}

			@Override
			public void onCancelled() {
			}

			@Override
			public void onFinish() {
			}

			@Override
			public void onResult(String string) {
				LogUtil.error("onResult:" + string);
				try {
					String[] s = ParentActivity.parseJsonContent(string);
					if (BaseSimpleConstants.isOK(s[0])) {
						JSONObject jsonObject = new JSONObject(s[1]);
						scheduleNumber.setText("" + jsonObject.getInt("count"));

					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onError(Exception e) {
				LogUtil.error("onError:" + e.getMessage());

			}
		});

	}

	/**
	 * 获取患者数量
	 */
	private void getPatientNumData() {
		RequestInfo requestInfo = new RequestInfo();
		requestInfo.url = "https://api.example:3000"
				+ "/iface/token/my/relation/count";
		requestInfo.headers.put("token", mainApplication.getAccount().getToken());
		HttpTools httpTools = new HttpTools(activity);
		httpTools.get(requestInfo, new HttpCallback() {
			@Override
			public void onStart() {
			}

			@Override
			public void onLoading(long count, long current) {
			}

			@Override
			public void onCancelled() {
			}

			@Override
			public void onFinish() {
			}

			@Override
			public void onResult(String string) {
				LogUtil.error("getPatientNumData onResult:" + string);
				try {
					String[] s = ParentActivity.parseJsonContent(string);
					// Here the response body itself is the patient count, and it is shown as text
					// without parsing.
					if (BaseSimpleConstants.isOK(s[0])) {

						patientNumber.setText(s[1]);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onError(Exception e) {
				LogUtil.error("getPatientNumData onError:" + e.getMessage());

			}
		});
	}

	/**
	 * 获取问诊数量
	 */
	private void getDiagnoseNumData() {
		RequestInfo requestInfo = new RequestInfo();
		requestInfo.url = "https://api.example:3000"
				+ "/iface/token/my/session/count";
		requestInfo.headers.put("token", mainApplication.getAccount().getToken());
		HttpTools httpTools = new HttpTools(activity);
		httpTools.get(requestInfo, new HttpCallback() {
			@Override
			public void onStart() {
			}

			@Override
			public void onLoading(long count, long current) {
			}

			@Override
			public void onCancelled() {
			}

			@Override
			public void onFinish() {
			}

			@Override
			public void onResult(String string) {
				LogUtil.error("getDiagnoseNumData onResult:" + string);
				try {
					String[] s = ParentActivity.parseJsonContent(string);
					// As in getPatientNumData, the body is the consultation count and is placed
					// directly into the view.
					if (BaseSimpleConstants.isOK(s[0])) {

						answerNumber.setText(s[1]);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onError(Exception e) {
				LogUtil.error("getDiagnoseNumData onError:" + e.getMessage());

			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		LogUtil.error("requestCode:" + requestCode + ";resultCode="
				+ resultCode);
		// Result code 0 is Activity.RESULT_CANCELED. Combined with request code 1001, the code
		// used for the login screen in getBaseData, it means the login was abandoned, so all
		// screens are closed.
		switch (resultCode) {
		case 0:
			if (requestCode == 1001) {
				ToolsUtil.makeToast(activity, "请登录后重试...");
				ScreenManager.getScreenManager().popAllActivity();
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Loads the current user's profile with the stored token; it is the entry point of each
	 * refresh.
	 */
	private void getBaseData() {
		RequestInfo requestInfo = new RequestInfo();
		requestInfo.url = "https://api.example:3000/iface/token/user";
		requestInfo.headers.put("token", mainApplication.getAccount().getToken());
		HttpTools httpTools = new HttpTools(activity);
		httpTools.get(requestInfo, new HttpCallback() {
			@Override
			public void onStart() {
			}

			@Override
			public void onLoading(long count, long current) {
			}

			@Override
			public void onCancelled() {
			}

			@Override
			public void onFinish() {
			}

			@Override
			public void onResult(String string) {
				LogUtil.error("onResult:" + string);
				try {
					String[] s = ParentActivity.parseJsonContent(string);
					if (BaseSimpleConstants.isOK(s[0])) {
						BaseUserModel model = new Gson().fromJson(s[1],
								BaseUserModel.class);
						// The model must be stored before resetData runs, because resetData reads
						// the rating counts from the application.
						mainApplication.setBaseUserModel(model);
						resetData();
					} else if (BaseSimpleConstants.isTimeOut(s[0])) {
						Intent intent = new Intent(activity, LoginActivity.class);
						activity.startActivityForResult(intent, 1001);
						ScreenManager.getScreenManager().popActivity(activity);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onError(Exception e) {
				LogUtil.error("onError:" + e.getMessage());

			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(ToolsUtil.getClassName(this.getClass()));
		// Only one unread message is fetched for the preview, and the total unread count is
		// queried separately.
		MessageContainerModel model = keeper.searchNotReadOnlyOne();
		if (model != null) {
			newMsgContent.setText(DoctorUtil.gettext(model));
			newMsgNumber.setText(keeper.searchNotReadCount() + "条");
		} else {
			newMsgContent.setText("您还没有新消息哦！");
			newMsgNumber.setText("0条");
		}
		// The application holds a pending change to today's schedule count. It is added to the
		// number on screen, clamped at zero and then reset, so each change is applied once. For
		// example, a shown 3 with a change of -5 gives -2, which is displayed as 0.
		if (mainApplication.getNewSchCount() != 0) {
			// Parsing the view's text assumes it holds a plain integer, as the requests write it.
			int old = Integer.parseInt(scheduleNumber.getText().toString());
			int n = old + mainApplication.getNewSchCount();
			if (n < 0) {
				n = 0;
			}
			scheduleNumber.setText(n + "");
			mainApplication.setNewSchCount(0);
		}

		// Refreshes the profile and all counters every time the fragment becomes visible.
		getBaseData();

	}

	@Override
	public void onPause() {
		super.onPause();
		// Ends the analytics page started in onResume, using the same class-name key.
		MobclickAgent.onPageEnd(ToolsUtil.getClassName(this.getClass()));
	}

	/**
	 * Receives the "receive_msg_doc" broadcast registered in onCreate and puts the message from
	 * the "msg" extra into the preview. The unread total is re-read from the keeper rather than
	 * incremented.
	 */
	private class ReciveMessageBroadCast extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			MessageContainerModel model = (MessageContainerModel) intent
					.getSerializableExtra("msg");
			newMsgContent.setText(DoctorUtil.gettext(model));
			newMsgNumber.setText(keeper.searchNotReadCount()
					+ "条");
		}

	}

}
