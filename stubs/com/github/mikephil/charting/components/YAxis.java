/* Stand-in for the outside chart renderer com.github.mikephil.charting 2.x API (not served): written from this app's callers. */
package com.github.mikephil.charting.components;

/** A y axis (nothing is drawn here, so its settings are not kept). */
public class YAxis {

    public void setEnabled(boolean enabled) {
    }

    public void setDrawGridLines(boolean drawGridLines) {
    }

    public void setAxisMaxValue(float max) {
    }

    public void setAxisMinValue(float min) {
    }
}
