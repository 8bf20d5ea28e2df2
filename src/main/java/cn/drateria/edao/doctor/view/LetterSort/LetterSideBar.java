/*
 * Draws 27 index labels stacked evenly down the view and tracks which one the finger is on.
 * onTouchEvent turns the touch y into an index. It reports each newly entered letter once to the
 * listener, shows it in the overlay and highlights it. Lifting or cancelling clears the highlight,
 * the dimmed background and the overlay.
 */
package cn.drateria.edao.doctor.view.LetterSort;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

/**
 * The A-Z (and "#") index bar at the side of a sorted list. Touching or sliding over a letter
 * reports it to the listener and shows it in the overlay TextView until the finger is lifted.
 */
public class LetterSideBar extends View {
    private static final String[] LETTERS = {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K",
            "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#"};

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnTouchingLetterChangedListener onTouchingLetterChangedListener;
    private TextView textView;
    /**
     * Index of the highlighted letter, or -1 when the bar is not touched. onDraw and onTouchEvent
     * share it.
     */
    private int choose = -1;

    public LetterSideBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12,
                getResources().getDisplayMetrics()));
    }

    public interface OnTouchingLetterChangedListener {
        void onTouchingLetterChanged(String letter);
    }

    public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener onTouchingLetterChangedListener) {
        this.onTouchingLetterChangedListener = onTouchingLetterChangedListener;
    }

    /** The overlay that shows the touched letter. */
    public void setTextView(TextView textView) {
        this.textView = textView;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Each letter gets an equal slice of the height and is centred in it by the ascent/descent
        // offset.
        float itemHeight = getHeight() / (float) LETTERS.length;
        Paint.FontMetrics metrics = paint.getFontMetrics();
        float textOffset = -(metrics.ascent + metrics.descent) / 2;
        for (int i = 0; i < LETTERS.length; i++) {
            paint.setColor(i == choose ? Color.parseColor("#2BB3A1") : Color.parseColor("#666666"));
            canvas.drawText(LETTERS[i], getWidth() / 2f, itemHeight * i + itemHeight / 2 + textOffset, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The fraction of the height times 27: on a 540 px bar, y = 100 gives 100 / 540 * 27 = 5,
        // the letter F. A finger dragged past the bottom gives 27 or more and is ignored below.
        int index = (int) (event.getY() / getHeight() * LETTERS.length);
        int action = event.getAction();
        // Checked before the index, so lifting anywhere, even off the bar, resets the state.
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            choose = -1;
            setBackgroundColor(Color.TRANSPARENT);
            if (textView != null) {
                textView.setVisibility(View.INVISIBLE);
            }
            invalidate();
            return true;
        }
        if (action == MotionEvent.ACTION_DOWN) {
            // Dims the bar only on the first touch; moves keep the dimmed background.
            setBackgroundColor(Color.parseColor("#33000000"));
        }
        // Only a change of letter notifies, so sliding within one letter's slice does not call the
        // listener again.
        if (index != choose && index >= 0 && index < LETTERS.length) {
            choose = index;
            if (onTouchingLetterChangedListener != null) {
                onTouchingLetterChangedListener.onTouchingLetterChanged(LETTERS[index]);
            }
            if (textView != null) {
                textView.setText(LETTERS[index]);
                textView.setVisibility(View.VISIBLE);
            }
            invalidate();
        }
        return true;
    }
}
