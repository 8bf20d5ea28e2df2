/*
 * Shows a patient's blood pressure readings as a paged, pull-to-refresh list grouped by day.
 * onCreate reads the PatientModel from the intent, wires the pull listener and loads page 1, and
 * each later pull sets page and calls getBloodPressureData. That method posts page, familyId and
 * the account token. A successful response is parsed with gson and handed to setViewToData, which
 * tags each reading and appends it, with day header rows, to the list the adapter shares. page and
 * loadedPage together track which page was last actually shown.
 */
package cn.drateria.edao.doctor.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import cn.drateria.edao.doctor.R;
import cn.drateria.edao.doctor.adapter.BloodPressureJournalAdapter;
import cn.drateria.edao.doctor.application.ParentActivity;
import cn.drateria.edao.doctor.model.BloodGlucoseRecordInfo;
import cn.drateria.edao.doctor.model.BloodPressureInfo;
import cn.drateria.edao.doctor.model.BloodPressureRecordModel;
import cn.drateria.edao.doctor.model.PatientModel;
import cn.drateria.edao.doctor.util.DateTimeUtil;

import com.android.volley.ext.HttpCallback;
import com.android.volley.ext.RequestInfo;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nigel.library.constants.BaseSimpleConstants;
import com.nigel.library.util.LogUtil;
import com.nigel.library.util.ToolsUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;

public class BloodPressureJournalActivity extends ParentActivity {
	private PullToRefreshListView refreshListView;
	private ListView listView;
	private BloodPressureJournalAdapter adapter;
	/**
	 * The adapter reads this same list. It mixes day header rows (isNewDay true, carrying only a
	 * time) with readings, so its size is not the reading count.
	 */
	private List<BloodPressureInfo> list = new ArrayList<>();
	/**
	 * Page to request next: pull-down resets it to 1 and pull-up increments it before the request.
	 */
	private int page = 1;
	/**
	 * Last page whose data was appended. onFinish copies it back into page, so a rejected or
	 * failed request leaves page where it was. For example, with loadedPage 2, a pull-up sets page
	 * to 3, the request errors, and page returns to 2.
	 */
	private int loadedPage = 0;
	private PatientModel model;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_blood_pressure_journal);
		model = getIntent().getParcelableExtra("model");
		initTop(this);
		getTitleText().setText("血压记录日志");
		getCommitBtn().setVisibility(View.GONE);
		refreshListView = (PullToRefreshListView) findViewById(R.id.journal_list);
		refreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				page = 1;
				getBloodPressureData();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				page++;
				getBloodPressureData();
			}
		});
		// 在获得listView后，设置adapter。
		listView = refreshListView.getRefreshableView();
		adapter = new BloodPressureJournalAdapter(list, this);
		listView.setAdapter(adapter);
		getBloodPressureData();
	}
	/**
	 * Annotates each reading and appends it to list. lastdate starts from the last row already in
	 * list, so a later page continues the current day group instead of repeating its header.
	 */
	private void setViewToData(List<BloodPressureInfo> tempList) {
		Date lastdate = list.isEmpty() ? null : list.get(list.size() - 1).getTime();
		for (int i = 0; i < tempList.size(); i++) {
			BloodPressureInfo bloodPressureInfo = tempList.get(i);
			String recordTime = bloodPressureInfo.getRecordTime();
			Date date = DateTimeUtil.StrToDate(recordTime);
			bloodPressureInfo.setTime(date);
			int systolic = bloodPressureInfo.getSystolicBloodPressure();
			// Systolic bands: above 139 is HIGH and below 70 is LOW, so 140 is HIGH while 139 and
			// 70 are both NOMEL.
			if(systolic>139){
				bloodPressureInfo.setPressureTarget(BloodGlucoseRecordInfo.Target.HIGH);
			}else if(systolic<70){
				bloodPressureInfo.setPressureTarget(BloodGlucoseRecordInfo.Target.LOW);
			}else{
				bloodPressureInfo.setPressureTarget(BloodGlucoseRecordInfo.Target.NOMEL);
			}
			int heartRate = bloodPressureInfo.getHeartRate();
			// Heart rate uses the same pattern with bounds 100 and 60: 101 is HIGH, 59 is LOW, and
			// 60 through 100 is NOMEL.
			bloodPressureInfo.setHeartRateTarget(heartRate > 100 ? BloodGlucoseRecordInfo.Target.HIGH : heartRate < 60 ? BloodGlucoseRecordInfo.Target.LOW : BloodGlucoseRecordInfo.Target.NOMEL);
			// A header row carrying the reading's date goes before the first reading when list was
			// empty, and before any reading whose day differs from the previous row.
			if (lastdate == null) {
				BloodPressureInfo dayHeader = new BloodPressureInfo();
				dayHeader.setIsNewDay(true);
				dayHeader.setTime(date);
				list.add(dayHeader);
				list.add(bloodPressureInfo);
			} else if (DateTimeUtil.isToday(lastdate, date)) { // 同一天数据
				LogUtil.error("BloodGlucoseJournalActivity", "is same day");
				list.add(bloodPressureInfo);
			} else {
				BloodPressureInfo dayHeader = new BloodPressureInfo();
				dayHeader.setIsNewDay(true);
				dayHeader.setTime(date);
				list.add(dayHeader);
				list.add(bloodPressureInfo);
			}
			// Each reading is compared with the one before it, so grouping follows the order the
			// server returns.
			lastdate = date;
		}
	}

	private void getBloodPressureData() {
		RequestInfo requestInfo = new RequestInfo();
		requestInfo.url = "https://api.example:3000/iface/token/family/blood_pressure";
		requestInfo.params.put("page", "" + page);
		requestInfo.params.put("familyId", model.getUuid());
		requestInfo.headers.put("token", mainApplication.getAccount().getToken());
		httpTools.post(requestInfo, new HttpCallback() {
			@Override
			public void onStart() {

			}

			@Override
			public void onFinish() {
				page = loadedPage;
				refreshListView.onRefreshComplete();
			}

			@Override
			public void onResult(String response) {
				LogUtil.error("BloodPressureRecode", response);
				try {
					String[] jsonArray = parseJsonContent(response);
					// Only an OK status in the first element is processed; other statuses and JSON
					// errors leave list and loadedPage unchanged.
					if (BaseSimpleConstants.isOK(jsonArray[0])) {
						BloodPressureRecordModel bloodPressureRecordModel = gson.fromJson(jsonArray[1],
								BloodPressureRecordModel.class);
						List<BloodPressureInfo> tempList = bloodPressureRecordModel.getResult();
						// Page 1 replaces the whole list, so a pull-down refresh drops earlier
						// pages; later pages append.
						if (page == 1) {
							list.clear();
						}
						setViewToData(tempList);
						LogUtil.error("list.size:" + list.size());
						adapter.notifyDataSetChanged();
						loadedPage = page;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}

			@Override
			public void onError(Exception e) {
				ToolsUtil.makeToast(BloodPressureJournalActivity.this, "出错了，请稍后重试！");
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
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(ToolsUtil.getClassName(getClass())); // 统计页面
		MobclickAgent.onResume(this); // 统计时长
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(ToolsUtil.getClassName(getClass())); // 保证 onPageEnd 在 onPause 之前调用
		MobclickAgent.onPause(this);
	}
}
