/* Stand-in for the outside chart renderer com.github.mikephil.charting 2.x API (not served): written from this app's callers. */
package com.github.mikephil.charting.data;

import android.graphics.Color;

import java.util.ArrayList;

/** The points of one line and how it is drawn. */
public class LineDataSet {

    private final ArrayList<Entry> yVals;

    private final String label;

    private float lineWidth = 1f;

    private int color = Color.rgb(140, 234, 255);

    /**
     * These drawing options are stored but never read, so this stub draws no circles, values,
     * cubic curves or fills, unlike the library.
     */
    private boolean drawCircles = true;

    private boolean drawValues = true;

    private boolean drawCubic;

    private float cubicIntensity = 0.2f;

    private boolean drawFilled;

    private int fillColor = Color.rgb(140, 234, 255);

    public LineDataSet(ArrayList<Entry> yVals, String label) {
        this.yVals = yVals == null ? new ArrayList<Entry>() : yVals;
        this.label = label;
    }

    public ArrayList<Entry> getYVals() {
        return yVals;
    }

    public void setLineWidth(float lineWidth) {
        this.lineWidth = lineWidth;
    }

    public float getLineWidth() {
        return lineWidth;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public int getColor() {
        return color;
    }

    public void setDrawCircles(boolean drawCircles) {
        this.drawCircles = drawCircles;
    }

    public void setDrawValues(boolean drawValues) {
        this.drawValues = drawValues;
    }

    public void setDrawCubic(boolean drawCubic) {
        this.drawCubic = drawCubic;
    }

    public void setCubicIntensity(float cubicIntensity) {
        this.cubicIntensity = cubicIntensity;
    }

    public void setDrawFilled(boolean drawFilled) {
        this.drawFilled = drawFilled;
    }

    public void setFillColor(int fillColor) {
        this.fillColor = fillColor;
    }
}
