/*
 * Wraps an MPAndroidChart line chart set up as a static, non-interactive display. Callers set the
 * x labels, y range and description, add one or more data sets, then call initAxis and showChart.
 * initAxis applies whatever y range and description were stored before it runs. showChart combines
 * the stored labels with all data sets added so far.
 */
package cn.drateria.edao.doctor.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import cn.drateria.edao.doctor.R;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

import java.util.ArrayList;

public class LineChartParent extends LinearLayout {
    private LineChart lineChart;
    private Context context;
    private float maxValueY, minValueY;
    /**
     * Grows with each createLineDataSet call and is never cleared here, so every showChart draws
     * all sets added since construction.
     */
    private ArrayList<LineDataSet> lineDataSets = new ArrayList<>();
    private ArrayList<String> xValues;
    private String xDes;

    public LineChartParent(Context context) {
        super(context);
        init(context);
    }

    public LineChartParent(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public LineChartParent(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context contexts) {
        context = contexts;
        inflate(context, R.layout.view_line_chart_old, this);
        lineChart = (LineChart) findViewById(R.id.chartView);
        lineChart.setDrawBorders(false);
        // Touch, drag, scaling and pinch zoom are all turned off, so the chart only displays data.
        lineChart.setTouchEnabled(false);
        lineChart.setDragEnabled(false);
        lineChart.setScaleEnabled(false);
        lineChart.setPinchZoom(false);
        lineChart.setNoDataTextDescription("正在等待您录入哦...");
        lineChart.setDrawGridBackground(false);
        lineChart.setGridBackgroundColor(Color.parseColor("#f5f5f5"));
        lineChart.setBackgroundColor(Color.WHITE);//背景颜色
    }

    public void showChart() {
        // Uses the labels from setXValues and every stored set, so sets added later appear only
        // after another call.
        LineData data = new LineData(xValues, lineDataSets);
        lineChart.setData(data);
        lineChart.getLegend().setEnabled(false);
    }

    public void setXTitle(String xDes) {
        this.xDes = xDes;
    }

    public void setXValues(ArrayList<String> xValues) {
        this.xValues = xValues;
    }

    public void setYValues(float maxValueY, float minValueY) {
        this.maxValueY = maxValueY;
        this.minValueY = minValueY;
    }

    /**
     * Reads maxValueY, minValueY and xDes at call time, so setYValues and setXTitle must come
     * first. Otherwise the left axis spans 0 to 0 and the description is null.
     */
    public void initAxis() {
        XAxis xAxis = lineChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawGridLines(false);

        YAxis yAxisLeft = lineChart.getAxisLeft();
        yAxisLeft.setAxisMaxValue(maxValueY);
        yAxisLeft.setAxisMinValue(minValueY);
        yAxisLeft.setEnabled(true);
        yAxisLeft.setDrawGridLines(true);


        YAxis yAxisRight = lineChart.getAxisRight();
        yAxisRight.setEnabled(false);
        // The x title ends up as the chart's description text, not as a label on the x axis.
        lineChart.setDescription(xDes);
    }


    /**
     * Adds a smoothed line with no point circles or value labels. When drawFill is true, the area
     * under the line is shaded in the same color. The set gets no label, and showChart hides the
     * legend.
     */
    public void createLineDataSet(ArrayList<Entry> yValues, int color, boolean drawFill) {
        LineDataSet lineDataSet = new LineDataSet(yValues, null);
        lineDataSet.setLineWidth(1.5f);
        lineDataSet.setColor(color);

        lineDataSet.setDrawCircles(false);
        lineDataSet.setDrawValues(false);


        // 设置曲线状态
        lineDataSet.setDrawCubic(true);
        lineDataSet.setCubicIntensity(0.2f);//弧度


        //折线区域
        lineDataSet.setDrawFilled(drawFill);
        lineDataSet.setFillColor(color);


        lineDataSets.add(lineDataSet);
    }

}
