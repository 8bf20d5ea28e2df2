package cn.drateria.edao.doctor.view.hellocharts.model;

/**
 * One slice of a pie chart: its share (a percentage here), colour and label.
 */
public class SliceValue {
    private float value;
    private int color;
    private String label;
    /** Kind of slice as given by the caller (0 = a plain slice); every slice is drawn alike. */
    private int type;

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

    public void setType(int type) {
        this.type = type;
    }
}
