/* Stand-in for the outside chart renderer com.github.mikephil.charting 2.x API (not served): written from this app's callers. */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.LineData;

/** A line chart view that holds its LineData; a plain stand-in: it draws nothing and keeps no settings. */
public class LineChart extends View {

    private final XAxis xAxis = new XAxis();

    private final YAxis axisLeft = new YAxis();

    private final YAxis axisRight = new YAxis();

    private final Legend legend = new Legend();

    private LineData data;

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setData(LineData data) {
        this.data = data;
    }

    public LineData getData() {
        return data;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public Legend getLegend() {
        return legend;
    }

    public void setDescription(String description) {
    }

    public void setNoDataTextDescription(String noDataTextDescription) {
    }

    public void setDrawBorders(boolean drawBorders) {
    }

    public void setTouchEnabled(boolean touchEnabled) {
    }

    public void setDragEnabled(boolean dragEnabled) {
    }

    public void setScaleEnabled(boolean scaleEnabled) {
    }

    public void setPinchZoom(boolean pinchZoom) {
    }

    public void setDrawGridBackground(boolean drawGridBackground) {
    }

    public void setGridBackgroundColor(int gridBackgroundColor) {
    }
}
