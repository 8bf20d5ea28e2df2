/* Stand-in for the outside chart renderer com.github.mikephil.charting 2.x API (not served): written from this app's callers. */
package com.github.mikephil.charting.data;

import java.util.ArrayList;

/** The points of one line; how it would be drawn is not kept (nothing is drawn here). */
public class LineDataSet {

    private final ArrayList<Entry> yVals;

    public LineDataSet(ArrayList<Entry> yVals, String label) {
        this.yVals = yVals;
    }

    public ArrayList<Entry> getYVals() {
        return yVals;
    }

    public void setLineWidth(float lineWidth) {
    }

    public void setColor(int color) {
    }

    public void setDrawCircles(boolean drawCircles) {
    }

    public void setDrawValues(boolean drawValues) {
    }

    public void setDrawCubic(boolean drawCubic) {
    }

    public void setCubicIntensity(float cubicIntensity) {
    }

    public void setDrawFilled(boolean drawFilled) {
    }

    public void setFillColor(int fillColor) {
    }
}
