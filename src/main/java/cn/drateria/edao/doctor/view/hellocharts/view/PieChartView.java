/*
 * Draws a PieChartData as a filled pie inside the view's padding and writes each slice's label and
 * rounded percentage over it. setPieChartData stores the data and asks for a redraw; onDraw fills
 * every wedge first and writes the texts in a second pass, so no wedge covers a label.
 */
package cn.drateria.edao.doctor.view.hellocharts.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import cn.drateria.edao.doctor.view.hellocharts.model.PieChartData;
import cn.drateria.edao.doctor.view.hellocharts.model.SliceValue;

/**
 * A pie chart: each slice gets an angle in proportion to its value, starting at 12 o'clock and
 * going clockwise, with its label and percentage written inside it.
 */
public class PieChartView extends View {
    private PieChartData pieChartData;
    private final Paint slicePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();

    public PieChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        slicePaint.setStyle(Paint.Style.FILL);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12,
                getResources().getDisplayMetrics()));
    }

    public void setPieChartData(PieChartData pieChartData) {
        this.pieChartData = pieChartData;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (pieChartData == null) {
            return;
        }
        float total = 0;
        for (SliceValue value : pieChartData.getValues()) {
            total += value.getValue();
        }
        // An empty list, or values summing to zero or less, draws nothing, which also keeps the
        // divisions below away from zero.
        if (total <= 0) {
            return;
        }
        // The pie fits the smaller side of the padded area: a 300 x 200 view with no padding gets
        // radius 100, centred at (150, 100).
        float radius = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        float cx = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        oval.set(cx - radius, cy - radius, cx + radius, cy + radius);

        // drawArc measures 0 degrees at 3 o'clock and goes clockwise, so -90 starts the first
        // slice at 12 o'clock.
        float start = -90;
        for (SliceValue value : pieChartData.getValues()) {
            float sweep = value.getValue() / total * 360f;
            // Zero or negative values are skipped without moving start, so no wedge is drawn
            // backwards.
            if (sweep <= 0) {
                continue;
            }
            slicePaint.setColor(value.getColor());
            canvas.drawArc(oval, start, sweep, true, slicePaint);
            start += sweep;
        }
        // Texts sit at 60% of the radius on each wedge's middle angle; values 30 and 70 give
        // sweeps 108 and 252, and the first text's angle is -90 + 54 = -36 degrees.
        float textRadius = radius * 0.6f;
        start = -90;
        for (SliceValue value : pieChartData.getValues()) {
            float sweep = value.getValue() / total * 360f;
            if (sweep <= 0) {
                continue;
            }
            double middle = Math.toRadians(start + sweep / 2);
            float x = cx + (float) Math.cos(middle) * textRadius;
            float y = cy + (float) Math.sin(middle) * textRadius;
            // Each percentage is rounded on its own, so three equal slices each show 33%.
            String percent = Math.round(value.getValue() / total * 100) + "%";
            String text = value.getLabel() == null ? percent : value.getLabel() + " " + percent;
            // ascent is negative and descent positive, so subtracting half their sum centres the
            // text's height on y.
            canvas.drawText(text, x, y - (textPaint.ascent() + textPaint.descent()) / 2, textPaint);
            start += sweep;
        }
    }
}
