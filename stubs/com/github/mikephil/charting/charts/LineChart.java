/* Stand-in for the outside chart renderer com.github.mikephil.charting 2.x API (not served): written from this app's callers. */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

/**
 * A line chart view: holds its LineData and draws each data set as plain straight lines over the
 * x indices, scaled to the left axis minimum and maximum when set (else to the data). Without data
 * it shows the no-data description; the description text goes in the bottom right corner.
 */
public class LineChart extends View {

    private final XAxis xAxis = new XAxis();

    private final YAxis axisLeft = new YAxis();

    private final YAxis axisRight = new YAxis();

    private final Legend legend = new Legend();

    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private LineData data;

    private String description;

    private String noDataTextDescription;

    /**
     * From here the settings are only stored and onDraw reads none of them, so unlike the library
     * this stub draws no borders or grid background and has no touch, drag, scale or pinch-zoom
     * handling.
     */
    private boolean drawBorders;

    private boolean touchEnabled = true;

    private boolean dragEnabled = true;

    private boolean scaleEnabled = true;

    private boolean pinchZoom;

    private boolean drawGridBackground = true;

    private int gridBackgroundColor = Color.rgb(240, 240, 240);

    public LineChart(Context context) {
        super(context);
        init();
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        linePaint.setStyle(Paint.Style.STROKE);
        textPaint.setColor(Color.GRAY);
        textPaint.setTextSize(12 * getResources().getDisplayMetrics().density);
    }

    public void setData(LineData data) {
        this.data = data;
        invalidate();
    }

    public LineData getData() {
        return data;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public Legend getLegend() {
        return legend;
    }

    public void setDescription(String description) {
        this.description = description;
        invalidate();
    }

    public void setNoDataTextDescription(String noDataTextDescription) {
        this.noDataTextDescription = noDataTextDescription;
    }

    public void setDrawBorders(boolean drawBorders) {
        this.drawBorders = drawBorders;
    }

    public void setTouchEnabled(boolean touchEnabled) {
        this.touchEnabled = touchEnabled;
    }

    public void setDragEnabled(boolean dragEnabled) {
        this.dragEnabled = dragEnabled;
    }

    public void setScaleEnabled(boolean scaleEnabled) {
        this.scaleEnabled = scaleEnabled;
    }

    public void setPinchZoom(boolean pinchZoom) {
        this.pinchZoom = pinchZoom;
    }

    public void setDrawGridBackground(boolean drawGridBackground) {
        this.drawGridBackground = drawGridBackground;
    }

    public void setGridBackgroundColor(int gridBackgroundColor) {
        this.gridBackgroundColor = gridBackgroundColor;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float density = getResources().getDisplayMetrics().density;
        float margin = 10 * density;
        float left = getPaddingLeft() + margin;
        float top = getPaddingTop() + margin;
        float right = getWidth() - getPaddingRight() - margin;
        float bottom = getHeight() - getPaddingBottom() - margin;
        if (data == null) {
            // With no noDataTextDescription set, nothing at all is drawn, unlike the library,
            // which shows its own no-data text.
            if (noDataTextDescription != null) {
                canvas.drawText(noDataTextDescription, left, (top + bottom) / 2, textPaint);
            }
            return;
        }
        int lastIndex = data.getXVals().size() - 1;
        float min = Float.MAX_VALUE;
        float max = -Float.MAX_VALUE;
        for (LineDataSet set : data.getDataSets()) {
            for (Entry entry : set.getYVals()) {
                lastIndex = Math.max(lastIndex, entry.getXIndex());
                min = Math.min(min, entry.getVal());
                max = Math.max(max, entry.getVal());
            }
        }
        if (!Float.isNaN(axisLeft.getAxisMinValue())) {
            min = axisLeft.getAxisMinValue();
        }
        if (!Float.isNaN(axisLeft.getAxisMaxValue())) {
            max = axisLeft.getAxisMaxValue();
        }
        float xStep = (right - left) / Math.max(1, lastIndex);
        float yRange = max > min ? max - min : 1;
        // Only the data lines and the description are drawn; the library also draws the axes,
        // their labels and grid lines, and the legend, all skipped here.
        for (LineDataSet set : data.getDataSets()) {
            linePaint.setColor(set.getColor());
            linePaint.setStrokeWidth(set.getLineWidth() * density);
            Path path = new Path();
            boolean first = true;
            for (Entry entry : set.getYVals()) {
                float x = left + entry.getXIndex() * xStep;
                float y = bottom - (entry.getVal() - min) / yRange * (bottom - top);
                if (first) {
                    path.moveTo(x, y);
                    first = false;
                } else {
                    path.lineTo(x, y);
                }
            }
            canvas.drawPath(path, linePaint);
        }
        if (description != null) {
            canvas.drawText(description, right - textPaint.measureText(description), bottom, textPaint);
        }
    }
}
