/*
 * Shows one patient's growth records as four tabbed curve pages: height, weight, head
 * circumference and chest circumference. onCreate reads the patient passed under "model", shows a
 * loading placeholder with the content hidden, and calls searchGrow. The POST callback decodes the
 * record list and posts it as message 1001 to the handler. The handler runs on the thread that
 * built the activity and either shows the "no data" text or calls initview, which builds the pager
 * with all four fragments sharing one argument Bundle.
 */
package cn.drateria.edao.doctor.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.View;

import cn.drateria.edao.doctor.R;
import cn.drateria.edao.doctor.adapter.FragmentAdapter;
import cn.drateria.edao.doctor.application.FragmentParentActivity;
import cn.drateria.edao.doctor.fragments.ChestMeasuremenCurveFragment;
import cn.drateria.edao.doctor.fragments.HeadCircumferenceCurveFragment;
import cn.drateria.edao.doctor.fragments.HeightCurveFragment;
import cn.drateria.edao.doctor.fragments.WeightCurveFragment;
import cn.drateria.edao.doctor.model.ChildGrowInfo;
import cn.drateria.edao.doctor.model.PatientModel;
import cn.drateria.edao.doctor.view.EmptyView;

import com.android.volley.ext.HttpCallback;
import com.android.volley.ext.RequestInfo;
import com.google.gson.reflect.TypeToken;
import com.nigel.library.constants.BaseSimpleConstants;
import com.nigel.library.util.LogUtil;
import com.nigel.library.widget.PagerSlidingTabStrip;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import org.json.JSONException;

public class GrowthCurveActivity extends FragmentParentActivity {
	private PagerSlidingTabStrip tabStrip;
	private ViewPager viewpager;
	private ArrayList<Fragment> fragments;
	/**
	 * The four fragments are kept as fields so the page-change listener can call smoothTop on
	 * whichever page becomes selected.
	 */
	private HeightCurveFragment heightCurveFragment;
	private WeightCurveFragment weightCurveFragment;
	private ChestMeasuremenCurveFragment chestMeasuremenCurveFragment;
	private HeadCircumferenceCurveFragment headCircumferenceCurveFragment;
	private ArrayList<String> titles;
	private FragmentManager fm;
	/**
	 * The patient from the launching intent; its uuid is the request's familyId, and the object
	 * itself goes to every fragment under "people".
	 */
	private PatientModel familymodel;
	private EmptyView emptyView;
	private View contentView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_growth_curve);
		initTop(this);
		getTitleText().setText("生长曲线");
		getCommitBtn().setVisibility(View.GONE);
		// The intent must carry a PatientModel under "model", because searchGrow reads its uuid
		// right away.
		familymodel = getIntent().getParcelableExtra("model");
		emptyView = (EmptyView) findViewById(R.id.emptyView);
		emptyView.setText("正在获取数据,请稍后...");
		contentView = findViewById(R.id.content);
		// Content stays hidden until the handler receives the records, so no half-built pager is
		// ever shown.
		contentView.setVisibility(View.GONE);
		searchGrow(familymodel);
	}

	/**
	 * Posting through this handler carries the decoded list from the network callback to the
	 * thread that owns the views; messages with any other what are ignored.
	 */
	Handler handler = new Handler(new Handler.Callback() {

		@SuppressWarnings("unchecked")
		@Override
		public boolean handleMessage(Message msg) {
			if (msg.what == 1001) {
				ArrayList<ChildGrowInfo> list = (ArrayList<ChildGrowInfo>) msg.obj;
				// An empty list keeps the content hidden and swaps the loading text for the "no
				// data" text; any non-empty list builds the tabs.
				if (list.size() > 0) {
					emptyView.setVisibility(View.GONE);
					contentView.setVisibility(View.VISIBLE);
					initview(list);
				} else {
					emptyView.setText("暂无数据");
					emptyView.setVisibility(View.VISIBLE);
					contentView.setVisibility(View.GONE);
				}
			}
			// Returning false also lets the Handler's own handleMessage run after this callback.
			return false;
		}
	});

	/**
	 * Runs once for each 1001 message and builds a fresh fragment list, title list and adapter
	 * each time.
	 */
	private void initview(ArrayList<ChildGrowInfo> list) {
		tabStrip = (PagerSlidingTabStrip) findViewById(R.id.tabstrip);
		tabStrip.setTextSelectColor(getResources().getColor(R.color.top_tab_bg));
		viewpager = (ViewPager) findViewById(R.id.viewpager);
		fragments = new ArrayList<Fragment>();
		titles = new ArrayList<String>();
		fm = getSupportFragmentManager();
		// Titles and fragments are added in the same order (height, weight, head, chest), and
		// onPageSelected's positions 0 to 3 rely on that order.
		titles.add("身高");
		titles.add("体重");
		titles.add("头围");
		titles.add("胸围");
		heightCurveFragment = new HeightCurveFragment();
		// One Bundle instance is shared by all four fragments, so each receives the same patient
		// and the full record list.
		Bundle bundle = new Bundle();
		bundle.putParcelable("people", familymodel);
		bundle.putParcelableArrayList("Grows", list);
		heightCurveFragment.setArguments(bundle);
		fragments.add(heightCurveFragment);
		weightCurveFragment = new WeightCurveFragment();
		weightCurveFragment.setArguments(bundle);
		fragments.add(weightCurveFragment);
		headCircumferenceCurveFragment = new HeadCircumferenceCurveFragment();
		headCircumferenceCurveFragment.setArguments(bundle);
		fragments.add(headCircumferenceCurveFragment);
		chestMeasuremenCurveFragment = new ChestMeasuremenCurveFragment();
		chestMeasuremenCurveFragment.setArguments(bundle);
		fragments.add(chestMeasuremenCurveFragment);
		FragmentAdapter adapter = new FragmentAdapter(fm, titles, fragments);
		viewpager.setAdapter(adapter);
		tabStrip.setViewPager(viewpager);
		tabStrip.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {
				// Each selected position maps to the fragment added at that index, which is asked
				// to scroll back to its top.
				if (position == 0) {
					heightCurveFragment.smoothTop();
				} else if (position == 1) {
					weightCurveFragment.smoothTop();
				} else if (position == 2) {
					headCircumferenceCurveFragment.smoothTop();
				} else if (position == 3) {
					chestMeasuremenCurveFragment.smoothTop();
				}
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
	}

	/**
	 * Sends the patient's uuid as familyId and the account token as a header, then posts message
	 * 1001 only when the response status passes isOK.
	 */
	public void searchGrow(PatientModel patientModel) {
		RequestInfo requestInfo = new RequestInfo();
		requestInfo.url = "https://app-server.example:3000/iface/token/family/growth";
		requestInfo.params.put("familyId", patientModel.getUuid());
		requestInfo.headers.put("token", mainApplication.getAccount().getToken());
		httpTools.post(requestInfo, new HttpCallback() {

			@Override
			public void onResult(String result) {
				LogUtil.error("生长记录数据", result);
				try {
					// The first element is the status passed to isOK, and the second is the
					// payload decoded when that check passes.
					String[] jsonArray = parseJsonContent(result);
					boolean isok = BaseSimpleConstants.isOK(jsonArray[0]);
					if (isok) {
						// The anonymous TypeToken subclass keeps the generic element type, so Gson
						// builds ChildGrowInfo items and not plain maps.
						ArrayList<ChildGrowInfo> list = gson.fromJson(jsonArray[1], new TypeToken<ArrayList<ChildGrowInfo>>() {
						}.getType());
						Message message = new Message();
						message.obj = list;
						message.what = 1001;
						// A non-OK status or a JSONException sends no message, so the placeholder
						// keeps its loading text.
						handler.sendMessage(message);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onStart() {
			}

			@Override
			public void onFinish() {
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
	public void onResume() {
		super.onResume();
		// Analytics session tracking is started here and paired with onPause below.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
