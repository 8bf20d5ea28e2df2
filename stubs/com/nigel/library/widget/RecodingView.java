/* Stand-in for the outside library com.nigel.library (not served): written from this app's callers. */
package com.nigel.library.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * The overlay shown while a voice message is recorded: a dark rounded panel with a microphone,
 * volume bars that move while recording, and a hint. changeState(true) is the normal state
 * ("手指上滑，取消发送"); changeState(false) shows the red "松开手指，取消发送" hint.
 */
public class RecodingView extends View {

    private static final int BARS = 5;

    private static final long FRAME_MS = 200;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final RectF rect = new RectF();

    private final float density;

    private boolean recording;

    private boolean normal = true;

    private int level;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            level = (level + 1) % (BARS + 1);
            invalidate();
            postDelayed(this, FRAME_MS);
        }
    };

    public RecodingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = getResources().getDisplayMetrics().density;
    }

    public void startRecode() {
        recording = true;
        normal = true;
        level = 0;
        removeCallbacks(tick);
        postDelayed(tick, FRAME_MS);
        invalidate();
    }

    public void stopRecode() {
        recording = false;
        removeCallbacks(tick);
        invalidate();
    }

    public void changeState(boolean normal) {
        if (this.normal != normal) {
            this.normal = normal;
            invalidate();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = (int) (150 * density);
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(tick);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth();
        float h = getHeight();
        float d = density;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.argb(0xB0, 0, 0, 0));
        rect.set(0, 0, w, h);
        canvas.drawRoundRect(rect, 10 * d, 10 * d, paint);

        paint.setColor(Color.WHITE);
        float cx = w * 0.4f;
        rect.set(cx - 12 * d, 24 * d, cx + 12 * d, 70 * d);
        canvas.drawRoundRect(rect, 12 * d, 12 * d, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3 * d);
        rect.set(cx - 20 * d, 40 * d, cx + 20 * d, 82 * d);
        canvas.drawArc(rect, 0, 180, false, paint);
        canvas.drawLine(cx, 82 * d, cx, 92 * d, paint);
        paint.setStyle(Paint.Style.FILL);

        if (normal) {
            int shown = recording ? level : 0;
            for (int i = 0; i < BARS; i++) {
                paint.setColor(i < shown ? Color.WHITE : Color.GRAY);
                float y = 84 * d - i * 12 * d;
                canvas.drawRect(cx + 32 * d, y - 6 * d, cx + 42 * d + i * 5 * d, y, paint);
            }
        } else {
            paint.setColor(Color.parseColor("#D94B4B"));
            rect.set(8 * d, h - 40 * d, w - 8 * d, h - 12 * d);
            canvas.drawRoundRect(rect, 4 * d, 4 * d, paint);
        }

        paint.setColor(Color.WHITE);
        paint.setTextSize(13 * d);
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(normal ? "手指上滑，取消发送" : "松开手指，取消发送", w / 2f, h - 21 * d, paint);
    }
}
