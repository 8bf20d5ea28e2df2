/*
 * Shows a child's weight records as a line chart over months of age, with a list of the same
 * records below it. onCreateView reads the patient and the growth records from the fragment
 * arguments. init then binds the views and their labels, and initData fills both the chart and the
 * list adapter from those records. A record's month is the gap in months between the patient's
 * birthday and the record time, and records with no weight appear in neither the chart nor the
 * list. onResume and onPause report the page start and end to MobclickAgent.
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

public class WeightCurveFragment extends ParentFragment {

    /**
     * Root of the inflated layout; init finds every child view through it, and smoothTop scrolls
     * it.
     */
    private ScrollView rootView;
    private PatientModel familymodel;
    private OverScrollListView listview;
    private LineChartParent linChart;
    private TextView title;
    private TextView standardLegend, myLegend;
    /**
     * Growth records from the "Grows" argument; initData reads them for both the chart and the
     * list, so this field must be set before init runs.
     */
    private ArrayList<ChildGrowInfo> list;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent container and cast straight to ScrollView, so the layout's
        // root element must be a ScrollView.
        rootView = (ScrollView) inflater.inflate(R.layout.fragment_height, null);

        // getArguments() returning null fails here with a NullPointerException; a missing "Grows"
        // list fails later at list.size() in initData.
        Bundle bundle = getArguments();
        familymodel = bundle.getParcelable("people");
        list = bundle.getParcelableArrayList("Grows");
        init();
        return rootView;
    }

    private void init() {
        listview = (OverScrollListView) rootView.findViewById(R.id.height_record);
        linChart = (LineChartParent) rootView.findViewById(R.id.chartview);
        title = (TextView) rootView.findViewById(R.id.title);
        title.setText("体重高曲线图");
        standardLegend = (TextView) rootView.findViewById(R.id.standard);
        standardLegend.setText("WHO标准体重");
        myLegend = (TextView) rootView.findViewById(R.id.my);
        myLegend.setText("我的体重");

        // Scrolls the root up by 20 pixels, the same step that smoothTop uses.
        rootView.smoothScrollBy(0, -20);
        initData();
    }

    private void initData() {

        linChart.setXTitle("月");
        // Builds 36 x-axis labels, "0" to "35", one per month.
        final ArrayList<String> x = new ArrayList<String>();// x轴显示值
        for (int i = 0; i < 36; i++) {
            x.add(i + "");
        }
        linChart.setXValues(x);
        linChart.setYValues(30, 0);
        linChart.initAxis();

        ArrayList<Entry> statureChartpoints = new ArrayList<Entry>();
        // 折线图上的点，横坐标为月龄
        for (int n = list.size() - 1; n >= 0; n--) {
            // Walks the records from last to first, so the points are added in reverse list order;
            // records with a null weight are skipped.
            if (list.get(n).getWeight() == null) {
                continue;
            }
            int month = 0;
            // If the birthday or the record time can't be parsed, the exception is only printed
            // and month stays 0, so the point goes on the first month.
            try {
                month = DateTimeUtil.getMonthSpace(familymodel.getBirthday(), list.get(n).getRecordTime());
            } catch (ParseException e) {
                e.printStackTrace();
            }
            // The weight string is parsed as a float; a non-numeric value throws
            // NumberFormatException and stops initData.
            float staturey = Float.valueOf(list.get(n).getWeight());
            Entry staturepoint = new Entry(staturey, month);
            statureChartpoints.add(staturepoint);
        }
        // All collected points go in as one data set in the top_tab_bg color, and showChart is
        // called after that.
        linChart.createLineDataSet(statureChartpoints, getResources().getColor(R.color.top_tab_bg), true);
        linChart.showChart();

        // List rows are built in forward list order, unlike the chart points, with one map for
        // each record that has a weight.
        List<Map> mapList = new ArrayList<Map>();
        for (int j = 0; j < list.size(); j++) {
            ChildGrowInfo info = list.get(j);
            int m = 0;
            if (info.getWeight() != null) {
                try {
                    m = DateTimeUtil.getMonthSpace(familymodel.getBirthday(), info.getRecordTime());
                    LogUtil.error(m + "");
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                Map map = new HashMap<String, String>();
                // For example, a weight of "12.5" is shown as "12.5kg".
                map.put("data", info.getWeight() + "kg");
                map.put("date", info.getRecordTime());
                // The standard weight and the month label are both looked up by the month gap m,
                // which is 0 if parsing failed.
                map.put("nomel", StandardDataContainer.getWeightstandard(m));
                map.put("month", StandardDataContainer.getMonth(m));
                mapList.add(map);
            }
        }
        HeightDataAdapter adapter = new HeightDataAdapter(getActivity(), mapList);
        listview.setAdapter(adapter);
    }

    /**
     * rootView is set only in onCreateView, so calling this before the view exists throws a
     * NullPointerException.
     */
    public void smoothTop() {
        rootView.smoothScrollBy(0, -20);
    }

    @Override
    public void onResume() {
        // The page start is reported before super.onResume and the page end after super.onPause,
        // so each visible period is paired under the class name.
        MobclickAgent.onPageStart(ToolsUtil.getClassName(getClass()));
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(ToolsUtil.getClassName(getClass()));
    }
}
