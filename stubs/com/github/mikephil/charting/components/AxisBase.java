/* Stand-in for the outside chart renderer com.github.mikephil.charting 2.x API (not served): written from this app's callers. */
package com.github.mikephil.charting.components;

/** Settings shared by the x and y axes. */
public abstract class AxisBase extends ComponentBase {

    private boolean drawGridLines = true;

    public void setDrawGridLines(boolean drawGridLines) {
        this.drawGridLines = drawGridLines;
    }
}
