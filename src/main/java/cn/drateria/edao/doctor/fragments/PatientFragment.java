/*
 * Lists the doctor's one-to-one consultation sessions in a pull-to-refresh list that pages through
 * the server's results, and opens a chat screen for the tapped session. The page field drives
 * loading: pulling down resets it to 1 and replaces the list, and pulling up increments it and
 * appends. The adapter is built on the same list instance that getData fills, so
 * notifyDataSetChanged is enough to show new rows.
 */
package cn.drateria.edao.doctor.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import cn.drateria.edao.doctor.R;
import cn.drateria.edao.doctor.activity.ChatActivity;
import cn.drateria.edao.doctor.activity.MyLocationActivity;
import cn.drateria.edao.doctor.adapter.NearbyMyAnswerAdapter;
import cn.drateria.edao.doctor.application.MainApplication;
import cn.drateria.edao.doctor.application.ParentActivity;
import cn.drateria.edao.doctor.application.ParentFragment;
import cn.drateria.edao.doctor.model.DiagnoseModel;
import cn.drateria.edao.doctor.view.EmptyView;

import com.android.volley.ext.HttpCallback;
import com.android.volley.ext.RequestInfo;
import com.android.volley.ext.tools.HttpTools;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nigel.library.constants.BaseSimpleConstants;
import com.nigel.library.util.LogUtil;
import com.nigel.library.util.ToolsUtil;
import com.nigel.library.widget.dialog.progress.SpotsDialog;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class PatientFragment extends ParentFragment implements View.OnClickListener,
		AdapterView.OnItemClickListener, PullToRefreshBase.OnRefreshListener2 {
	private NearbyMyAnswerAdapter adapter;
	private EmptyView emptyView;
	private ListView listview;
	private MainApplication mainApplication;
	private PullToRefreshListView refreshListView;

	/**
	 * Loading dialog shown only for the first load in onCreateView; pull refreshes rely on the
	 * list's own indicator.
	 */
	SpotsDialog spotsDialog;
	View view;

	/**
	 * Shared with the adapter: rows are added and cleared here and then shown through
	 * notifyDataSetChanged.
	 */
	private List<DiagnoseModel> list = new ArrayList<DiagnoseModel>();

	/**
	 * Page number sent to the server; 1 means the results replace the list instead of being added
	 * to it.
	 */
	int page = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mainApplication = (MainApplication) getActivity().getApplication();
		spotsDialog = new SpotsDialog(getActivity());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The view is built once and reused, and the first page is requested only on that first
		// build.
		if (view == null) {
			view = inflater.inflate(R.layout.fragment_main_patient, null);
			((TextView) view.findViewById(R.id.top_tab_title)).setText("患者");

			view.findViewById(R.id.nearby_btn).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							startActivity(new Intent(getActivity(),
									MyLocationActivity.class));
						}
					});

			refreshListView = (PullToRefreshListView) view
					.findViewById(R.id.listview);
			// BOTH enables pull-down for reloading and pull-up for the next page.
			refreshListView.setMode(PullToRefreshBase.Mode.BOTH);
			refreshListView.setOnRefreshListener(this);
			emptyView = new EmptyView(getActivity());
			refreshListView.setEmptyView(emptyView);
			listview = refreshListView.getRefreshableView();
			listview.setOnItemClickListener(this);
			String userId = mainApplication.getAccount().getUid();
			adapter = new NearbyMyAnswerAdapter(getActivity(), list, mainApplication.getAccount().getToken(), userId);
			listview.setAdapter(adapter);
			spotsDialog.show();
			getData();
		}

		// A reused view may still belong to its old container, so it is detached before it is
		// returned.
		ViewGroup parent = (ViewGroup) view.getParent();
		if (parent != null) {
			parent.removeView(view);
		}

		return view;
	}

	@Override
	public void onClick(View v) {
	}

	/**
	 * Requests the current page of one-to-one sessions with the user's token. The result either
	 * replaces or extends the list depending on page.
	 */
	private void getData() {
		RequestInfo requestInfo = new RequestInfo();
		requestInfo.url = "https://api.example:3000/iface/token/message/session/list";
		requestInfo.params.put("type", "oneToOne");
		requestInfo.params.put("page", page + "");
		requestInfo.headers.put("token", mainApplication.getAccount().getToken());
		HttpTools httpTools = new HttpTools(getActivity());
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

			// The dialog and the refresh indicator are both stopped here, at the end of the
			// request, and not inside onResult.
			@Override
			public void onFinish() {
				if (spotsDialog != null && spotsDialog.isShowing()) {
					spotsDialog.cancel();
				}
				refreshListView.onRefreshComplete();
			}

			@Override
			public void onResult(String string) {
				LogUtil.error("onResult:" + string);
				try {
					String[] s = ParentActivity.parseJsonContent(string);
					if (BaseSimpleConstants.isOK(s[0])) {
						List<DiagnoseModel> tempList = new Gson().fromJson(s[1],
								new TypeToken<List<DiagnoseModel>>() {
								}.getType());
						LogUtil.error("tempList;s=" + tempList.size());
						// Only page 1 clears old rows. This keeps a pull-down from duplicating
						// entries, while later pages are appended.
						if (page == 1) {
							list.clear();
						}
						list.addAll(tempList);
						adapter.notifyDataSetChanged();
						// The empty-view message is set only when no sessions exist after loading.
						if (list.size() == 0) {
							emptyView.setText("您还没有问诊信息哦");
						}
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
	public void onPullDownToRefresh(PullToRefreshBase refreshView) {
		// Pull-down restarts from the first page, and getData then clears the list.
		page = 1;
		getData();
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase refreshView) {
		// The page is advanced before the request, and a failed or empty load does not roll it
		// back.
		page++;
		getData();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// position is offset by one for the pull-to-refresh header
		Intent intent = new Intent(getActivity(), ChatActivity.class);
		// The list and the adapter are indexed the same way, so one corrected index selects the
		// session and its matching patient and user.
		intent.putExtra("diagnoseModel", list.get(position - 1));
		intent.putExtra("patientModel", adapter.getThisModel(position - 1));
		intent.putExtra("user", adapter.getThisUser(position - 1));
		startActivity(intent);
	}

	@Override
	public void onResume() {
		// Paired with onPageEnd in onPause under the same class-name key.
		MobclickAgent.onPageStart(ToolsUtil.getClassName(this.getClass()));
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(ToolsUtil.getClassName(this.getClass()));
	}

}
