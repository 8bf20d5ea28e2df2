/*
 * Lays out a KCalendar 700 px wide, with a header of 30 dp above six 100 px rows. It then taps
 * cells with synthesized touch events and reads the date the click listener reports. Across
 * fourteen months from the current one, it checks three things: the 1st sits in its weekday
 * column, the top-left cell is a Sunday, and the bottom-right cell is 41 days later. It also
 * checks that nextMonth and lastMonth report year and month to the change listener.
 */
package cn.drateria.edao.doctor.view.CalendarView;

import static org.junit.Assert.assertEquals;

import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** The schedule and booking screens read the clicked day from the month grid and follow its month. */
@RunWith(RobolectricTestRunner.class)
public class KCalendarTest {

    private KCalendar calendar;
    private final List<String> clicked = new ArrayList<>();

    /**
     * Taps the centre of a cell. Columns are 700/7 = 100 px wide, and rows are 100 px high below
     * the header. remove(0) throws if the tap reported no date.
     */
    private String tap(int row, int col) {
        float header = 30 * calendar.getResources().getDisplayMetrics().density;
        float x = col * 100 + 50;
        float y = header + row * 100 + 50;
        calendar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        calendar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        return clicked.remove(0);
    }

    @Test
    public void gridStartsOnTheSundayBeforeTheFirstAndFollowsTheMonth() throws Exception {
        calendar = new KCalendar(RuntimeEnvironment.getApplication());
        int header = (int) (30 * calendar.getResources().getDisplayMetrics().density);
        calendar.measure(View.MeasureSpec.makeMeasureSpec(700, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(header + 600, View.MeasureSpec.EXACTLY));
        calendar.layout(0, 0, 700, header + 600);
        calendar.setOnCalendarClickListener((row, col, date) -> clicked.add(date));
        // A two-slot array, because the lambda cannot assign local variables.
        final int[] changed = new int[2];
        calendar.setOnCalendarDateChangedListener((year, month) -> {
            changed[0] = year;
            changed[1] = month;
        });
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        Calendar first = Calendar.getInstance();
        first.set(Calendar.DAY_OF_MONTH, 1);
        // fourteen months from this one: every weekday of the 1st and a turn of the year
        for (int i = 0; i < 14; i++) {
            assertEquals(first.get(Calendar.MONTH) + 1, calendar.getCalendarMonth());
            // Sunday is column 0, so a 1st falling on a Wednesday (DAY_OF_WEEK 4) sits in column 3
            // of the first row.
            int col = first.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
            assertEquals(format.format(first.getTime()), tap(0, col));
            Calendar start = Calendar.getInstance();
            start.setTime(format.parse(tap(0, 0)));
            assertEquals(Calendar.SUNDAY, start.get(Calendar.DAY_OF_WEEK));
            // Six rows of seven days make 42 cells, so the last cell is the first plus 41 days.
            start.add(Calendar.DAY_OF_MONTH, 41);
            assertEquals(format.format(start.getTime()), tap(5, 6));

            calendar.nextMonth();
            first.add(Calendar.MONTH, 1);
            assertEquals(first.get(Calendar.YEAR), changed[0]);
            assertEquals(first.get(Calendar.MONTH) + 1, changed[1]);
        }
        calendar.lastMonth();
        first.add(Calendar.MONTH, -1);
        assertEquals(first.get(Calendar.MONTH) + 1, changed[1]);
        assertEquals(first.get(Calendar.MONTH) + 1, calendar.getCalendarMonth());
    }
}
