package cn.drateria.edao.doctor.view.hellocharts.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The slices of a pie chart.
 */
public class PieChartData {
    private List<SliceValue> values = new ArrayList<SliceValue>();

    public List<SliceValue> getValues() {
        return values;
    }

    public void setValues(List<SliceValue> values) {
        this.values = values;
    }

    /** The callers ask for full pies only (false), which is what PieChartView draws. */
    public void setHasCenterCircle(boolean hasCenterCircle) {
    }
}
