/*
 * Builds a head circumference line chart and a record table from the child growth list and the
 * patient passed as arguments. onCreateView reads both arguments, then init finds the views,
 * relabels the title and legends, and calls initData. initData sets a 36-label month axis, plots
 * each record that has a head circumference, and hands one map per such record to
 * HeightDataAdapter. Both the chart and the table compute age in months from the patient's
 * birthday to the record time.
 */
package cn.drateria.edao.doctor.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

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
 * Charts head circumference by age in months and lists each record with its age in months and a
 * standard value.
 */
public class HeadCircumferenceCurveFragment extends ParentFragment {
	private ScrollView rootView;
	private LineChartParent linChart;
	private OverScrollListView listview;
	private ArrayList<ChildGrowInfo> list;
	private PatientModel familymodel;
	private TextView title;
	private TextView standardLegend;
	private TextView myLegend;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Reuses the height layout; init relabels its title and legends for head circumference.
		rootView = (ScrollView) inflater.inflate(R.layout.fragment_height, null);
		Bundle bundle = getArguments();
		// The "Grows" and "people" arguments must both be present, because initData reads the list
		// and the birthday without checks.
		list = bundle.getParcelableArrayList("Grows");
		familymodel = bundle.getParcelable("people");
		init();
		return rootView;
	}

	private void init() {
		listview = (OverScrollListView) rootView
				.findViewById(R.id.height_record);
		linChart = (LineChartParent) rootView.findViewById(R.id.chartview);
		title = (TextView) rootView.findViewById(R.id.title);
		title.setText("头围高曲线图");
		standardLegend = (TextView) rootView.findViewById(R.id.standard);
		standardLegend.setText("WHO标准头围");
		myLegend = (TextView) rootView.findViewById(R.id.my);
		myLegend.setText("儿子的头围");
		// Scrolls the root up 20 pixels; smoothTop repeats the same call.
		rootView.smoothScrollBy(0, -20);
		initData();
	}

	private void initData() {
		linChart.setXTitle("月");
		ArrayList<String> x = new ArrayList<String>();
		// Labels "0" to "35", one per month index on the x axis.
		for (int i = 0; i < 36; i++) {
			x.add(i+"");
		}
		linChart.setXValues(x);
		// Passes 60 and 0 to LineChartParent before initAxis builds the axes.
		linChart.setYValues(60, 0);
		linChart.initAxis();
		ArrayList<Entry> statureChartpoints = new ArrayList<Entry>();
		// Walks from last to first, each value at x = its age in months, as in the table
		// below. A non-numeric value makes Float.valueOf throw.
		for (int n = list.size() - 1; n >= 0; n--) {
			ChildGrowInfo info = list.get(n);
			if (info.getHeadCircumference() != null) {
				// Stays 0 when either date cannot be parsed, so that record is plotted at month 0.
				int month = 0;
				try {
					month = DateTimeUtil.getMonthSpace(familymodel.getBirthday(), info.getRecordTime());
				} catch (ParseException e) {
					e.printStackTrace();
				}
				float staturey = Float.valueOf(info.getHeadCircumference());
				Entry staturepoint = new Entry(staturey, month);
				statureChartpoints.add(staturepoint);
			}
		}
		linChart.createLineDataSet(statureChartpoints,
				getResources().getColor(R.color.top_tab_bg), true);
		linChart.showChart();
		// Table rows in list order, one per record with a head circumference; a value "45" shows
		// as "45cm", and nomel and month come from StandardDataContainer for age m.
		List<Map> mapList = new ArrayList<>();
		for (int j = 0; j < list.size(); j++) {
			ChildGrowInfo info = list.get(j);
			// Left at 0 on a parse failure, so the row shows the month-0 standard.
			int m = 0;
			if (info.getHeadCircumference() != null) {
				try {
					m = DateTimeUtil.getMonthSpace(familymodel.getBirthday(),
							info.getRecordTime());
					LogUtil.error(m + "");
				} catch (ParseException e) {
					e.printStackTrace();
				}
				Map map = new HashMap<>();
				map.put("data", info.getHeadCircumference() + "cm");
				map.put("date", info.getRecordTime());
				map.put("nomel", StandardDataContainer.getHeadCilcumstandard(m));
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
