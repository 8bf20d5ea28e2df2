package cn.drateria.edao.doctor.view.hellocharts.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The slices of a pie chart and whether its centre is left empty (a ring).
 */
public class PieChartData {
    private List<SliceValue> values = new ArrayList<SliceValue>();
    private boolean hasCenterCircle;

    public List<SliceValue> getValues() {
        return values;
    }

    public void setValues(List<SliceValue> values) {
        this.values = values;
    }

    public boolean hasCenterCircle() {
        return hasCenterCircle;
    }

    public void setHasCenterCircle(boolean hasCenterCircle) {
        this.hasCenterCircle = hasCenterCircle;
    }
}
