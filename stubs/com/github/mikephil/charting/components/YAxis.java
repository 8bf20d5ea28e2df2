/* Stand-in for the outside chart renderer com.github.mikephil.charting 2.x API (not served): written from this app's callers. */
package com.github.mikephil.charting.components;

/** A y axis; its minimum and maximum are NaN until set (then the data decides). */
public class YAxis extends AxisBase {

    private float axisMaxValue = Float.NaN;

    private float axisMinValue = Float.NaN;

    public void setAxisMaxValue(float max) {
        axisMaxValue = max;
    }

    public float getAxisMaxValue() {
        return axisMaxValue;
    }

    public void setAxisMinValue(float min) {
        axisMinValue = min;
    }

    public float getAxisMinValue() {
        return axisMinValue;
    }
}
