package cn.drateria.edao.doctor.view.hellocharts.model;

/**
 * One slice of a pie chart: its share (a percentage here), colour and label.
 */
public class SliceValue {
    private float value;
    private int color;
    private String label;

    public float getValue() {
        return value;
    }

    public void setValue(float value) {
        this.value = value;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    /** Kind of slice (the callers give 0, a plain slice); every slice is drawn alike. */
    public void setType(int type) {
    }
}
