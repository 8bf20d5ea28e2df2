/*
 * Draws a month grid on its own canvas and turns taps into day clicks. The month field holds the
 * 1st of the shown month, and dayAt maps each of the 42 cells to a day counted from the Sunday on
 * or before it. onDraw and onTouchEvent both go through dayAt, so a drawn cell and a clicked cell
 * always name the same day. Every change to the month or to the image maps ends in invalidate(),
 * so the grid is redrawn.
 */
package cn.drateria.edao.doctor.view.CalendarView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * A month calendar: a week-day header (Sunday first) and a grid of 6 rows by 7 columns. The grid
 * starts on the Sunday of the week holding the 1st, so it also shows days of the month before and
 * after (in grey); the screens move to that month when such a day is clicked.
 * <p>
 * Days are addressed as "yyyy-MM-dd". A day can have a background image (the selected day) and a
 * mark image (a dot under the number, e.g. a day with a schedule).
 */
public class KCalendar extends View {
    private static final String[] WEEK = {"日", "一", "二", "三", "四", "五", "六"};
    private static final int ROWS = 6;
    private static final int COLS = 7;

    /**
     * Shared by drawing, touch and the mark methods, so every day key has the same "yyyy-MM-dd"
     * shape and the time of day never matters.
     */
    private final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
    private final Calendar month = Calendar.getInstance();
    /**
     * Maps a day key to the drawable resource id of its background image. Each day has one image;
     * a later call replaces the earlier one.
     */
    private final Map<String, Integer> dayBgColor = new HashMap<String, Integer>();
    /**
     * Uses the same keying for mark images. Two Dates on one day share a key, so the later addMark
     * wins.
     */
    private final Map<String, Integer> marks = new HashMap<String, Integer>();
    /**
     * Caches loaded drawables by resource id, so each resource is fetched once and reused by every
     * cell that shows it.
     */
    private final SparseArray<Drawable> drawables = new SparseArray<Drawable>();
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private OnCalendarClickListener onCalendarClickListener;
    private OnCalendarDateChangedListener onCalendarDateChangedListener;

    private float headerHeight;
    /**
     * The cell under the last ACTION_DOWN, or -1 when the press started outside the grid or has
     * finished.
     */
    private int downRow = -1, downCol = -1;

    public KCalendar(Context context) {
        super(context);
        init();
    }

    public KCalendar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // Pins the day to the 1st, which dayAt needs because it reads DAY_OF_WEEK from this
        // calendar as the weekday of the 1st.
        month.set(Calendar.DAY_OF_MONTH, 1);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14,
                getResources().getDisplayMetrics()));
        headerHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30,
                getResources().getDisplayMetrics());
    }

    /** Clicks on a day cell: row and column in the grid, and the day as "yyyy-MM-dd". */
    public interface OnCalendarClickListener {
        void onCalendarClick(int row, int col, String dateFormat);
    }

    /** The shown month changed; month is 1-12. */
    public interface OnCalendarDateChangedListener {
        void onCalendarDateChanged(int year, int month);
    }

    public void setOnCalendarClickListener(OnCalendarClickListener onCalendarClickListener) {
        this.onCalendarClickListener = onCalendarClickListener;
    }

    public void setOnCalendarDateChangedListener(OnCalendarDateChangedListener onCalendarDateChangedListener) {
        this.onCalendarDateChangedListener = onCalendarDateChangedListener;
    }

    /** The shown month, 1-12. */
    public int getCalendarMonth() {
        return month.get(Calendar.MONTH) + 1;
    }

    public void lastMonth() {
        month.add(Calendar.MONTH, -1);
        monthChanged();
    }

    public void nextMonth() {
        month.add(Calendar.MONTH, 1);
        monthChanged();
    }

    private void monthChanged() {
        invalidate();
        if (onCalendarDateChangedListener != null) {
            onCalendarDateChangedListener.onCalendarDateChanged(month.get(Calendar.YEAR), getCalendarMonth());
        }
    }

    /** Sets the background image of a day given as "yyyy-MM-dd". */
    public void setCalendarDayBgColor(String date, int drawableRes) {
        dayBgColor.put(date, drawableRes);
        invalidate();
    }

    public void removeAllBgColor() {
        dayBgColor.clear();
        invalidate();
    }

    public void addMark(Date date, int drawableRes) {
        marks.put(format.format(date), drawableRes);
        invalidate();
    }

    public void addMarks(HashMap<Date, Integer> map) {
        for (Map.Entry<Date, Integer> entry : map.entrySet()) {
            marks.put(format.format(entry.getKey()), entry.getValue());
        }
        invalidate();
    }

    public void removeMark(Date date) {
        marks.remove(format.format(date));
        invalidate();
    }

    /** The day shown in a grid cell. */
    private Calendar dayAt(int row, int col) {
        // Cloned so the shown month stays put. If the 1st is a Wednesday (DAY_OF_WEEK 4), the
        // offset is -(4 - 1) = -3. Cell (0,0) is then the Sunday three days earlier, and cell
        // (0,3) is the 1st.
        Calendar day = (Calendar) month.clone();
        day.add(Calendar.DAY_OF_MONTH, -(month.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY) + row * COLS + col);
        return day;
    }

    private Drawable drawable(int res) {
        Drawable drawable = drawables.get(res);
        if (drawable == null) {
            drawable = getResources().getDrawable(res);
            drawables.put(res, drawable);
        }
        return drawable;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Six square cells high plus the header, with integer division first: width 700 and header
        // 90 give 700 / 7 * 6 + 90 = 690. An exact height from the parent wins, and onDraw then
        // stretches the rows to fit it.
        int height = (int) (headerHeight + width / COLS * ROWS);
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
            height = MeasureSpec.getSize(heightMeasureSpec);
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cellWidth = getWidth() / (float) COLS;
        float cellHeight = (getHeight() - headerHeight) / ROWS;
        Paint.FontMetrics metrics = textPaint.getFontMetrics();
        // Moves the baseline so the text is centred on y. With ascent -28 and descent 7, the
        // offset is 10.5.
        float textOffset = -(metrics.ascent + metrics.descent) / 2;

        textPaint.setColor(Color.parseColor("#999999"));
        for (int col = 0; col < COLS; col++) {
            canvas.drawText(WEEK[col], cellWidth * col + cellWidth / 2, headerHeight / 2 + textOffset, textPaint);
        }

        int shownMonth = month.get(Calendar.MONTH);
        // The background square is 80% of the smaller cell side. The mark is an eighth of that but
        // at least 4 px: size 80 gives 10, and size 24 gives 4.
        int size = (int) (Math.min(cellWidth, cellHeight) * 0.8f);
        int markSize = Math.max(4, size / 8);
        for (int row = 0; row < ROWS; row++) {
            for (int col = 0; col < COLS; col++) {
                Calendar day = dayAt(row, col);
                String key = format.format(day.getTime());
                int cx = (int) (cellWidth * col + cellWidth / 2);
                int cy = (int) (headerHeight + cellHeight * row + cellHeight / 2);

                Integer bg = dayBgColor.get(key);
                if (bg != null) {
                    Drawable drawable = drawable(bg);
                    drawable.setBounds(cx - size / 2, cy - size / 2, cx + size / 2, cy + size / 2);
                    drawable.draw(canvas);
                }
                Integer mark = marks.get(key);
                if (mark != null) {
                    Drawable drawable = drawable(mark);
                    // Centres the mark one mark-height above the bottom edge of the background
                    // square, so the dot sits under the number inside it.
                    int my = cy + size / 2 - markSize;
                    drawable.setBounds(cx - markSize / 2, my - markSize / 2, cx + markSize / 2, my + markSize / 2);
                    drawable.draw(canvas);
                }

                // Background, then mark, then number, so the number stays on top. Text is white
                // over a background image, dark for the shown month, light grey otherwise.
                if (bg != null) {
                    textPaint.setColor(Color.WHITE);
                } else if (day.get(Calendar.MONTH) == shownMonth) {
                    textPaint.setColor(Color.parseColor("#333333"));
                } else {
                    textPaint.setColor(Color.parseColor("#CCCCCC"));
                }
                canvas.drawText(String.valueOf(day.get(Calendar.DAY_OF_MONTH)), cx, cy + textOffset, textPaint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float cellWidth = getWidth() / (float) COLS;
        float cellHeight = (getHeight() - headerHeight) / ROWS;
        // Touches on the header get row -1, so they never count as a grid cell.
        int row = event.getY() < headerHeight ? -1 : (int) ((event.getY() - headerHeight) / cellHeight);
        int col = (int) (event.getX() / cellWidth);
        boolean inGrid = row >= 0 && row < ROWS && col >= 0 && col < COLS;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downRow = inGrid ? row : -1;
                downCol = inGrid ? col : -1;
                // Returning true on ACTION_DOWN is what makes the view receive the move, up and
                // cancel events that follow.
                return true;
            case MotionEvent.ACTION_UP:
                // A click fires only when the finger lifts on the same cell it went down on, so
                // sliding from one day to another reports nothing.
                if (inGrid && row == downRow && col == downCol && onCalendarClickListener != null) {
                    onCalendarClickListener.onCalendarClick(row, col, format.format(dayAt(row, col).getTime()));
                }
                downRow = -1;
                downCol = -1;
                return true;
            case MotionEvent.ACTION_CANCEL:
                downRow = -1;
                downCol = -1;
                return true;
        }
        return true;
    }
}
