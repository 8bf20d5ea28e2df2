/*
 * Shows the doctor's total income and a paged list of orders, each from its own server request,
 * and lets a refund be started from a row. page is the page being requested and loadedPage the
 * last page whose orders were accepted. Pull-down sets page to 1, pull-up adds one, and both call
 * getData. A refund stores the row index in pos and opens RefundActivity, and onActivityResult
 * then updates that row's status from the returned type.
 */
package cn.drateria.edao.doctor.activity;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.drateria.edao.doctor.R;
import cn.drateria.edao.doctor.adapter.MyIncomeAdapter;
import cn.drateria.edao.doctor.application.ParentActivity;
import cn.drateria.edao.doctor.model.OrderinfoModel;

import com.android.volley.ext.HttpCallback;
import com.android.volley.ext.RequestInfo;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nigel.library.constants.BaseSimpleConstants;
import com.nigel.library.constants.OrderState;
import com.nigel.library.util.LogUtil;
import com.nigel.library.util.ToolsUtil;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MyIncomeActivity extends ParentActivity implements View.OnClickListener, MyIncomeAdapter.RefundCallback, PullToRefreshBase.OnRefreshListener2 {
	private PullToRefreshListView pullToRefreshListView;
	private ListView listView;
	//头部订单总收入
	private TextView totalIncome;
	private int page = 1;
	/**
	 * Last page whose orders were accepted; 0 until a load succeeds.
	 */
	private int loadedPage = 0;

	private MyIncomeAdapter adapter;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_income);
		findViewById(R.id.top_tab_return_btn)
				.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						finish();
					}
				});
		pullToRefreshListView = (PullToRefreshListView) findViewById(R.id.listview);
		pullToRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
		pullToRefreshListView.setOnRefreshListener(this);
		// The header, holding the total and the add-receive-type button, is added to the list
		// before the adapter is set.
		View header = getLayoutInflater().inflate(R.layout.header_my_income, null);
		totalIncome = (TextView) header.findViewById(R.id.totalIncome);
		totalIncome.setText("0");
		header.findViewById(R.id.addReceiveType).setOnClickListener(this);
		listView = pullToRefreshListView.getRefreshableView();
		//清除颜色
		listView.setSelector(new ColorDrawable(0));
		listView.addHeaderView(header);
		adapter = new MyIncomeAdapter(this);
		adapter.setCallback(this);
		pullToRefreshListView.setAdapter(adapter);
		// Both requests start together; they update separate views and do not depend on each
		// other.
		getTotal();
		getData();
	}

	private void getTotal() {
		RequestInfo requestInfo = new RequestInfo();
		requestInfo.url = "https://api.example:3000/iface/token/doctor/doctorMoney";
		requestInfo.headers.put("token", mainApplication.getAccount().getToken());
		requestInfo.params.put("doctorId", mainApplication.getAccount().getUid());
		httpTools.post(requestInfo, new HttpCallback() {
			@Override
			public void onStart() {

			}

			@Override
			public void onFinish() {

			}

			@Override
			public void onResult(String result) {
				LogUtil.error("getTotal onResult->" + result);
				try {
					String[] strings = ParentActivity.parseJsonContent(result);
					if (BaseSimpleConstants.isOK(strings[0])) {
						//正常返回
						totalIncome.setText(strings[1]);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onError(Exception e) {
				LogUtil.error(e.getMessage());
			}

			@Override
			public void onCancelled() {

			}

			@Override
			public void onLoading(long count, long current) {

			}
		});
	}

	private void getData() {
		RequestInfo requestInfo = new RequestInfo();
		LogUtil.error("token->" + mainApplication.getAccount().getToken());
		requestInfo.url = "https://api.example:3000/iface/token/doctor/orderquery";
		requestInfo.headers.put("token",mainApplication.getAccount().getToken());
		// The page number is sent as a string parameter.
		requestInfo.params.put("page", page + "");
		httpTools.post(requestInfo, new HttpCallback() {
			@Override
			public void onStart() {

			}

			@Override
			public void onFinish() {
				// Copies back the last accepted page, so a request with no accepted result leaves
				// page where the last good load left it: with loadedPage 2, a failed pull-up that
				// raised page to 3 drops it back to 2.
				page = loadedPage;
				pullToRefreshListView.onRefreshComplete();
			}

			@Override
			public void onResult(String result) {
				LogUtil.error("onResult->" + result);
				try {
					String[] strings = ParentActivity.parseJsonContent(result);

					if (BaseSimpleConstants.isOK(strings[0])) {
						//正常返回
						JSONObject object = new JSONObject(strings[1]);
						// The orders sit in the "result" array inside the data object.
						String jsonStr = object.getString("result");
						List<OrderinfoModel> models = gson.fromJson(jsonStr, new TypeToken<List<OrderinfoModel>>() {
						}.getType());
						// Page 1 replaces the adapter's orders; later pages are appended after
						// them.
						if (page == 1) {
							adapter.resetData();
						}
						adapter.setData(models);
						// Recorded only here, after the orders are in the adapter.
						loadedPage = page;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onError(Exception e) {
				LogUtil.error(e.getMessage());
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
	public void onClick(View v) {
		switch (v.getId()) {
			// Only the header button is dispatched here.
			case R.id.addReceiveType:
				Intent intent = new Intent(this, ChooseReceiveActivity.class);
				startActivity(intent);
				break;
		}
	}

	@Override
	public void onPullDownToRefresh(PullToRefreshBase refreshView) {
		page = 1;
		getData();
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase refreshView) {
		page++;
		getData();
	}
	/**
	 * Adapter index of the row whose refund screen is open, read back in onActivityResult.
	 */
	private int pos;
	@Override
	public void refund(OrderinfoModel model, int pos) {
		this.pos=pos;
		Intent intent = new Intent(this, RefundActivity.class);
		intent.putExtra("model", model);
		// 10001 is the request code that onActivityResult checks.
		startActivityForResult(intent, 10001);
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (resultCode == RESULT_OK) {
			if (requestCode == 10001) {
				// Type 1 marks the order DOCTOR_REFUND and type 2 DOCTOR_REFUND_DIS; a missing
				// extra reads as 0 and changes nothing, as does any other value or a non-OK
				// result.
				int type=data.getIntExtra("type",0);
				if(type==1){
					OrderinfoModel model=adapter.getItem(pos);
					model.setStatus(OrderState.DOCTOR_REFUND.getCode());
					// The status is changed on the adapter's item in place, so redrawing the
					// visible rows is enough to show it.
					listView.invalidateViews();
				}else if(type==2){
					OrderinfoModel model=adapter.getItem(pos);
					model.setStatus(OrderState.DOCTOR_REFUND_DIS.getCode());
					listView.invalidateViews();
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
