/*
 * Shows the visit plan list, lets the user add plans through a header row and delete several
 * checked rows at once. The list is filled by getData from a paged server request, and it changes
 * when an add or edit screen returns a result. A multi-choice mode is shared with VisitPlanAdapter
 * through a callback that reads and writes isMultiChoice and selectedPosition. The delete button
 * is shown when the adapter starts that mode and hidden when it ends. A delete removes the rows
 * locally first and then sends their uuids to the server in one request.
 */
package cn.drateria.edao.doctor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.drateria.edao.doctor.R;
import cn.drateria.edao.doctor.adapter.VisitPlanAdapter;
import cn.drateria.edao.doctor.application.ParentActivity;
import cn.drateria.edao.doctor.model.VisitPlanTitleModel;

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
import org.json.JSONObject;

/**
 * 随访计划
 */
public class VisitPlanActivity extends ParentActivity {
	/**
	 * The inner ListView of the pull-to-refresh widget; the header row and the adapter attach to
	 * it.
	 */
	private ListView listview;
	private PullToRefreshListView fastReplayView;
	/**
	 * Request codes passed to startActivityForResult; onActivityResult compares against them to
	 * tell a newly added plan from an edited one.
	 */
	private final int addRequestCode = 1001;
	private final int reviseRequestCode = 1002;

	protected VisitPlanAdapter adapter;

	/**
	 * Backing list shared with the adapter by reference; every change here is followed by
	 * notifyDataSetChanged so the rows match.
	 */
	private ArrayList<VisitPlanTitleModel> list = new ArrayList<VisitPlanTitleModel>();

	private TextView commitBtn;

	/**
	 * Mode and selection state that the adapter reads and changes through ChoiceModeCallback; -1
	 * means no row is selected.
	 */
	private boolean isMultiChoice = false;
	private int selectedPosition = -1;
	/**
	 * Page number sent with getData's request.
	 */
	private int page = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fastreply);
		initTop(this);
		// In multi-choice mode the back button only leaves that mode; otherwise it closes the
		// screen.
		getreReturnBtn().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (isMultiChoice)
					exitMultiChoiceMode();
				else
					ScreenManager.getScreenManager().popActivity(VisitPlanActivity.this);
			}
		});
		getTitleText().setText("随访计划");
		commitBtn = getCommitBtn();
		commitBtn.setText("删除");
		commitBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				deleteItems();
			}
		});
		// The delete button starts hidden and appears only when the adapter calls
		// startMultiChoiceMode.
		commitBtn.setVisibility(android.view.View.GONE);
		fastReplayView = (PullToRefreshListView) findViewById(R.id.fastreplay_list);
		listview = fastReplayView.getRefreshableView();
		fastReplayView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
			}

		});

		// The header view is added before setAdapter, which older ListView versions require for
		// header views.
		View header = View.inflate(this, R.layout.view_fastreplay_add, null);
		listview.addHeaderView(header);

		// reviseRequestCode is handed to the adapter, and onActivityResult treats results with
		// this code as an edit carrying "model" and "pos".
		adapter = new VisitPlanAdapter(list, this, reviseRequestCode);
		// Lets the adapter drive the activity's state: startMultiChoiceMode sets the flag, shows
		// the delete button, calls setCreateIsCheck(true) and redraws.
		adapter.setCallback(new VisitPlanAdapter.ChoiceModeCallback() {
			@Override
			public void setSelectedPosition(int pos) {
				selectedPosition = pos;
			}

			@Override
			public int getSelectedPosition() {
				return selectedPosition;
			}

			@Override
			public void selectNothing(boolean nothing) {
				VisitPlanActivity.this.selectNothing(nothing);
			}

			@Override
			public boolean isMultiChoice() {
				return isMultiChoice;
			}

			@Override
			public void startMultiChoiceMode() {
				isMultiChoice = true;
				commitBtn.setVisibility(android.view.View.VISIBLE);
				adapter.setCreateIsCheck(true);
				adapter.notifyDataSetChanged();
			}
		});
		listview.setAdapter(adapter);
		header.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Multi-choice mode is left first, then the add screen opens; its result comes
				// back under addRequestCode.
				if (isMultiChoice)
					exitMultiChoiceMode();
				Intent intent = new Intent(VisitPlanActivity.this, AddVisitPlanActivity.class);
				startActivityForResult(intent, addRequestCode);
			}
		});

		// Loads the first page as soon as the views are set up.
		getData();

	}

	/**
	 * Disables the delete button while nothing is checked, so it cannot be tapped with an empty
	 * selection.
	 */
	public void selectNothing(boolean nothing) {
		if (nothing) {
			commitBtn.setEnabled(false);
		} else {
			commitBtn.setEnabled(true);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// A new plan is inserted at index 0, so it shows as the first row below the header.
		if (resultCode == RESULT_OK && requestCode == addRequestCode) {
			VisitPlanTitleModel model = data.getParcelableExtra("model");
			list.add(0, model);
			adapter.notifyDataSetChanged();
		}
		if (resultCode == RESULT_OK && requestCode == reviseRequestCode) {
			VisitPlanTitleModel model = data.getParcelableExtra("model");
			// Without a "pos" extra the default -1 leaves the list unchanged.
			int pos = data.getIntExtra("pos", -1);
			if (pos != -1) {
				list.set(pos, model);
				adapter.notifyDataSetChanged();
			}
		}
		// A result under 3001 is passed unchanged to this screen's caller, and the screen then
		// closes.
		if (resultCode == RESULT_OK && requestCode == 3001) {
			setResult(RESULT_OK, data);
			ScreenManager.getScreenManager().popActivity(this);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isProcessed = false;
		// Back pressed in multi-choice mode only leaves the mode and returns false. Every other
		// key goes to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK && isMultiChoice) {
			exitMultiChoiceMode();
		} else
			isProcessed = super.onKeyDown(keyCode, event);

		return isProcessed;
	}

	/**
	 * Clears the mode and selection, hides the delete button and redraws, so the rows lose their
	 * check state display.
	 */
	private void exitMultiChoiceMode() {
		isMultiChoice = false;
		commitBtn.setVisibility(android.view.View.GONE);
		selectedPosition = -1;
		adapter.setCreateIsCheck(true);
		adapter.notifyDataSetChanged();
	}

	private void deleteItems() {
		ArrayList<String> deletes = new ArrayList<String>();
		int checkedCount = adapter.getCheckedNum();
		int succesNum = 0;
		// Walks from the highest index down, so removing entry i does not shift entries that are
		// still to be checked. For example, with 1 and 3 checked out of 5, removing 3 first leaves
		// index 1 on the same item.
		for (int i = adapter.getIsCheck().length - 1; i >= 0; i--) {
			if (adapter.getIsCheck()[i]) {
				succesNum++;
				VisitPlanTitleModel m = list.get(i);
				LogUtil.error("m.getUuid():" + m.getUuid());
				deletes.add(m.getUuid());
				list.remove(i);
			}
		}
		// The new flag array is sized to the shorter list, and Java fills new boolean arrays with
		// false.
		adapter.setIsCheck(new boolean[list.size()]);
		for (int i = 0; i < adapter.getIsCheck().length; i++) {
			adapter.getIsCheck()[i] = false;
		}
		selectNothing(true);
		adapter.setCheckedNum(0);
		selectedPosition = -1;
		adapter.setCreateIsCheck(true);
		// Once the list is empty there is nothing left to check, so the mode ends and the button
		// is hidden.
		if (list.size() == 0) {
			isMultiChoice = false;
			commitBtn.setVisibility(android.view.View.GONE);
		}

		adapter.notifyDataSetChanged();

		// The message is chosen by comparing the count of checked entries found with the adapter's
		// checked count. For example, 3 checked and 3 found gives the "deleted 3 items" text.
		ToolsUtil.makeToast(this, succesNum == checkedCount ? "已成功删除 " + checkedCount + " 项" : "删除完成，其中 " + (checkedCount - succesNum) + " 项删除失败");

		// Joins the uuids with commas and no trailing comma, so ["a","b","c"] becomes "a,b,c",
		// sent as one "uuid" parameter.
		StringBuffer uuids = new StringBuffer();
		for (int i = 0; i < deletes.size(); i++) {
			uuids.append(deletes.get(i));
			if (i != deletes.size() - 1) {
				uuids.append(",");
			}
		}
		delData(uuids.toString());
	}

	/**
	 * Posts the uuid list with the account token header; the callbacks only log the response or
	 * error.
	 */
	private void delData(String uuids) {
		RequestInfo requestInfo = new RequestInfo();
		requestInfo.url = "https://api.example:3000/iface/token/task/type/delete";
		LogUtil.error("uuids:" + uuids);
		requestInfo.params.put("uuid", uuids);
		requestInfo.headers.put("token", mainApplication.getAccount().getToken());
		httpTools.post(requestInfo, new HttpCallback() {

			@Override
			public void onStart() {

			}

			@Override
			public void onLoading(long total, long current) {

			}

			@Override
			public void onFinish() {

			}

			@Override
			public void onError(Exception ex) {
				LogUtil.error("onError:" + ex.getMessage());
			}

			@Override
			public void onCancelled() {

			}

			@Override
			public void onResult(String result) {
				LogUtil.error("onResult:" + result);
			}
		});
	}

	/**
	 * Posts the page number with the token, and on a successful response appends the parsed plans
	 * to the list.
	 */
	private void getData() {
		RequestInfo requestInfo = new RequestInfo();
		requestInfo.url = "https://api.example:3000/iface/token/task/type";
		requestInfo.params.put("page", page + "");
		requestInfo.headers.put("token", mainApplication.getAccount().getToken());
		httpTools.post(requestInfo, new HttpCallback() {

			@Override
			public void onStart() {

			}

			@Override
			public void onLoading(long total, long current) {

			}

			@Override
			public void onFinish() {

			}

			@Override
			public void onError(Exception ex) {
				LogUtil.error("onError:" + ex.getMessage());
			}

			@Override
			public void onCancelled() {

			}

			@Override
			public void onResult(String result) {
				LogUtil.error("ssss onResult:" + result);
				try {
					// parseJsonContent gives a status at [0] and a body at [1]; the body is parsed
					// only when isOK accepts the status.
					String[] res = parseJsonContent(result);
					if (BaseSimpleConstants.isOK(res[0])) {
						JSONObject json = new JSONObject(res[1]);
						String obj = json.getString("result");
						// The TypeToken keeps the generic element type, so Gson builds
						// VisitPlanTitleModel items.
						List<VisitPlanTitleModel> titleModels = gson.fromJson(obj, new TypeToken<List<VisitPlanTitleModel>>() {
						}.getType());
						// Items are appended rather than replacing the list, so rows already
						// present stay.
						list.addAll(titleModels);
						LogUtil.error("list.s=" + list.size());
						adapter.notifyDataSetChanged();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		// Page start and resume here pair with page end and pause in onPause, so the analytics
		// agent can time this screen.
		MobclickAgent.onPageStart(ToolsUtil.getClassName(getClass()));
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(ToolsUtil.getClassName(getClass()));
		MobclickAgent.onPause(this);
	}
}
