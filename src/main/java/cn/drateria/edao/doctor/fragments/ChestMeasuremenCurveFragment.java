/*
 * Draws a child's chest measurements as a line over months of age and lists the same records below
 * the chart. onCreateView reads the growth records and the person from the fragment arguments.
 * init then binds the views and sets their texts, and initData fills both the chart and the list
 * from that data. Each record's month is counted from the person's birthday to the record time,
 * and records with no chest value are left out of both views. Page start and end are reported to
 * analytics in onResume and onPause.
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
 * 胸围变化曲线
 */

public class ChestMeasuremenCurveFragment extends ParentFragment {

    private PatientModel familymodel;
    private ArrayList<ChildGrowInfo> list;// 成长列表数据容器
    private OverScrollListView listview;
    private LineChartParent linChart;
    private ScrollView rootView;
    private TextView title;
    private TextView myLegend;
    private TextView standardLegend;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated with no parent, so the container's layout params are not applied. The cast
        // requires the layout's root to be a ScrollView.
        rootView = (ScrollView) inflater.inflate(R.layout.fragment_height, null);
        // The arguments must carry "Grows" and "people"; without an arguments bundle this line
        // throws NullPointerException before anything is shown.
        Bundle bundle = getArguments();
        list = bundle.getParcelableArrayList("Grows");
        familymodel = bundle.getParcelable("people");

        init();
        return rootView;
    }

    private void init() {
        listview = (OverScrollListView) rootView.findViewById(R.id.height_record);
        linChart = (LineChartParent) rootView.findViewById(R.id.chartview);
        title = (TextView) rootView.findViewById(R.id.title);
        title.setText("胸围高曲线图");

        standardLegend = (TextView) rootView.findViewById(R.id.standard);
        standardLegend.setText("WHO标准胸围");
        myLegend = (TextView) rootView.findViewById(R.id.my);
        myLegend.setText("儿子的胸围");
        rootView.smoothScrollBy(0, -20);
        initData();
    }

    private void initData() {
        linChart.setXTitle("月");

        //获取横坐标值
        ArrayList<String> xVals = new ArrayList<String>();
        // Labels 0 to 35, one per month for the first 36 months; a record's month is used as an
        // index into these labels.
        for (int i = 0; i < 36; i++) {
            xVals.add(i + "");
        }

        linChart.setXValues(xVals);

        linChart.setYValues(60, 0);
        // Axis setup runs only after both the x labels and the y values have been given to the
        // chart.
        linChart.initAxis();

        ArrayList<Entry> statureChartpoints = new ArrayList<Entry>();
        // Walks the records from last to first, so points are added in reverse list order. For
        // example, a record with chest "50.5" at month 3 becomes an entry of value 50.5 at x index
        // 3.
        for (int n = list.size() - 1; n >= 0; n--) {
            ChildGrowInfo info = list.get(n);
            if (info.getChestMeasuremen() == null) {
                continue;
            }
            // Stays 0 if the birthday or the record time fails to parse, so that record is plotted
            // at month 0.
            int month = 0;
            try {
                month = DateTimeUtil.getMonthSpace(familymodel.getBirthday(), info.getRecordTime());
            } catch (ParseException e) {
                e.printStackTrace();
            }
            // The stored chest text must parse as a float; otherwise Float.valueOf throws
            // NumberFormatException, and nothing here catches it.
            float staturey = Float.valueOf(info
                    .getChestMeasuremen());
            Entry staturepoint = new Entry(staturey, month);
            statureChartpoints.add(staturepoint);
        }
        linChart.createLineDataSet(statureChartpoints, getResources().getColor(R.color.top_tab_bg), true);
        linChart.showChart();


        //显示成长记录数据
        List<Map> mapList = new ArrayList<>();
        // Walks the records in list order, so the table keeps the list's order while the chart
        // uses the reverse.
        for (int j = 0; j < list.size(); j++) {
            ChildGrowInfo info =list.get(j);
            if (info.getChestMeasuremen()!=null) {
                int m = 0;
                try {
                    m = DateTimeUtil.getMonthSpace(familymodel.getBirthday(), info.getRecordTime());
                    LogUtil.error("" + m);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                Map map = new HashMap();
                // These keys are read by HeightDataAdapter. A value of "50.5" shows as "50.5cm",
                // and m falls back to 0 on a parse failure, as in the chart loop.
                map.put("data", info.getChestMeasuremen() + "cm");
                map.put("date", info.getRecordTime());
                map.put("nomel", StandardDataContainer.getHightstandard(m));
                map.put("month", StandardDataContainer.getMonth(m));
                mapList.add(map);
            }

        }
        HeightDataAdapter adapter = new HeightDataAdapter(getActivity(), mapList);
        listview.setAdapter(adapter);
    }

    /**
     * 滑动到首部
     */
    public void smoothTop() {
        // Scrolls the content up by 20 pixels from where it is now; ScrollView stops the scroll at
        // its top.
        rootView.smoothScrollBy(0, -20);
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(ToolsUtil.getClassName(getClass()));
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(ToolsUtil.getClassName(getClass()));
    }
}
