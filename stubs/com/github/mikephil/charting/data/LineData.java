/* Stand-in for the outside chart renderer com.github.mikephil.charting 2.x API (not served): written from this app's callers. */
package com.github.mikephil.charting.data;

import java.util.ArrayList;

/** The lines of a chart (the x labels are not kept: nothing is drawn here). */
public class LineData {

    private final ArrayList<LineDataSet> dataSets;

    public LineData(ArrayList<String> xVals, ArrayList<LineDataSet> dataSets) {
        this.dataSets = dataSets;
    }

    public ArrayList<LineDataSet> getDataSets() {
        return dataSets;
    }
}
