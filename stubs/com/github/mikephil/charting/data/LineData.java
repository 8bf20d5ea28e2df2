/* Stand-in for the outside chart renderer com.github.mikephil.charting 2.x API (not served): written from this app's callers. */
package com.github.mikephil.charting.data;

import java.util.ArrayList;

/** The x labels of a chart and its lines. */
public class LineData {

    private final ArrayList<String> xVals;

    private final ArrayList<LineDataSet> dataSets;

    public LineData(ArrayList<String> xVals, ArrayList<LineDataSet> dataSets) {
        this.xVals = xVals == null ? new ArrayList<String>() : xVals;
        this.dataSets = dataSets == null ? new ArrayList<LineDataSet>() : dataSets;
    }

    public ArrayList<String> getXVals() {
        return xVals;
    }

    public ArrayList<LineDataSet> getDataSets() {
        return dataSets;
    }
}
