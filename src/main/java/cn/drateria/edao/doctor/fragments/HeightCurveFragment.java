/*
 * Builds a stature line chart and a record table from the child growth list and the patient passed
 * as arguments, using the same layout and adapter as the head circumference chart. onCreateView
 * reads both arguments before init, which finds the views, sets a 36-label month axis with 120 and
 * 0 as y values, and calls initData. initData plots each record that has a stature and builds one
 * table map per such record. Both use the age in months from the birthday to the record time.
 */
package cn.drateria.edao.doctor.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import cn.drateria.edao.doctor.R;
import cn.drateria.edao.doctor.adapter.HeightDataAdapter;
import cn.drateria.edao.doctor.application.ParentFragment;
import cn.drateria.edao.doctor.constants.StandardDataContainer;
import cn.drateria.edao.doctor.model.ChildGrowInfo;
import cn.drateria.edao.doctor.model.PatientModel;
import cn.drateria.edao.doctor.util.DateTimeUtil;
import cn.drateria.edao.doctor.view.LineChartParent;
import cn.drateria.edao.doctor.view.OverScrollListView;

import com.github.mikephil.charting.data.Entry;
import com.nigel.library.util.LogUtil;
import com.nigel.library.util.ToolsUtil;
import com.umeng.analytics.MobclickAgent;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Charts stature by age in months and lists each record with its age in months and a standard
 * height.
 */
public class HeightCurveFragment extends ParentFragment {
	private ScrollView rootView;
	private LineChartParent linChart;
	private OverScrollListView listview;
	private ArrayList<ChildGrowInfo> list;
	private PatientModel familymodel;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = (ScrollView) inflater.inflate(R.layout.fragment_height, null);
		Bundle bundle = getArguments();
		// Both arguments must be read before init, since initData uses the birthday and the list.
		familymodel = bundle.getParcelable("people");
		list = bundle.getParcelableArrayList("Grows");
		init();
		return rootView;
	}

	private void init() {
		listview = (OverScrollListView) rootView
				.findViewById(R.id.height_record);
		linChart = (LineChartParent) rootView.findViewById(R.id.chartview);
		rootView.smoothScrollBy(0, -20);
		linChart.setXTitle("月");
		ArrayList<String> x = new ArrayList<String>();
		// Labels "0" to "35", one per month index.
		for (int i = 0; i < 36; i++) {
			x.add(i+"");
		}
		linChart.setXValues(x);
		linChart.setYValues(120, 0);
		linChart.initAxis();
		initData();
	}

	private void initData() {
		ArrayList<Entry> statureChartpoints = new ArrayList<Entry>();
		// Reversed walk, each value at x = its age in months, as in the table below.
		// A non-numeric stature makes Float.valueOf throw.
		for (int n = list.size() - 1; n >= 0; n--) {
			ChildGrowInfo info = list.get(n);
			if (info.getStature() != null) {
				// Left at 0 if either date fails to parse, which places the point at the first
				// label.
				int month = 0;
				try {
					month = DateTimeUtil.getMonthSpace(familymodel.getBirthday(), info.getRecordTime());
				} catch (ParseException e) {
					e.printStackTrace();
				}
				float staturey = Float.valueOf(info.getStature());
				Entry staturepoint = new Entry(staturey, month);
				statureChartpoints.add(staturepoint);

			}
		}

		linChart.createLineDataSet(statureChartpoints,
				getResources().getColor(R.color.top_tab_bg), true);
		linChart.showChart();
		// Table rows in list order, one per record with a stature; a stature "80" shows as "80cm",
		// and nomel comes from getHightstandard for age m.
		List<Map> mapList = new ArrayList<>();
		for (int j = 0; j < list.size(); j++) {
			ChildGrowInfo info = list.get(j);
			// Left at 0 on a parse failure, so the row shows the month-0 standard.
			int m = 0;
			if (info.getStature() != null) {
				try {
					m = DateTimeUtil.getMonthSpace(familymodel.getBirthday(),
							info.getRecordTime());
					LogUtil.error(m + "");
				} catch (ParseException e) {
					e.printStackTrace();
				}
				Map map = new HashMap<>();
				map.put("data", info.getStature() + "cm");
				map.put("date", info.getRecordTime());
				map.put("nomel", StandardDataContainer.getHightstandard(m));
				map.put("month", StandardDataContainer.getMonth(m));
				mapList.add(map);
			}

		}
		HeightDataAdapter adapter = new HeightDataAdapter(getActivity(),mapList);
		listview.setAdapter(adapter);
	}

	/**
	 * Scrolls the root view up by 20 pixels, back toward the chart.
	 */
	public void smoothTop() {
		rootView.smoothScrollBy(0, -20);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Analytics page timing under the class name, ended in onPause.
		MobclickAgent.onPageStart(ToolsUtil.getClassName(getClass()));
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(ToolsUtil.getClassName(getClass()));
	}
}
