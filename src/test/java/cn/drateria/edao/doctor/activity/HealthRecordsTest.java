/*
 * Checks a family member's health-record screens against the test server's data: blood glucose and
 * blood pressure summaries with pie and line charts, their day-by-day journals, and the
 * growth-curve tabs. The helpers turn what is shown into plain strings: pie slices read by
 * reflection from the pie view's private data, chart points as x-index:value, and journal rows as
 * joined texts with an H, L or N mark taken from each text's colour. Members are built from the
 * store's families table and passed in the model extra. Journal paging is driven by real touch
 * drags on the pull-to-refresh list, and every test starts logged in as d1 with token td1 from the
 * @Before method.
 */
package cn.drateria.edao.doctor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineDataSet;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Before;
import org.junit.Test;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import cn.drateria.edao.doctor.R;
import cn.drateria.edao.doctor.ServerTestBase;
import cn.drateria.edao.doctor.model.PatientModel;
import cn.drateria.edao.doctor.view.hellocharts.model.PieChartData;
import cn.drateria.edao.doctor.view.hellocharts.model.SliceValue;
import cn.drateria.edao.doctor.view.hellocharts.view.PieChartView;

/** Glucose, pressure and growth records of a family member, from the patient screen. */
public class HealthRecordsTest extends ServerTestBase {

    @Before
    public void login() {
        loginAs("d1", "td1");
    }

    private PatientModel member(String uuid) {
        // Gson maps the families record straight onto PatientModel, which each screen reads from
        // its model extra.
        return new Gson().fromJson(server.store.find("families", "uuid", uuid), PatientModel.class);
    }

    /** Opens the member's page (PatientDetailActivity), taps a record section once shown, opens what it starts. */
    private <T extends Activity> T fromPatientScreen(String uuid, int section, Class<T> type) {
        Intent intent = new Intent(app(), PatientDetailActivity.class);
        intent.putExtra("model", member(uuid));
        Activity patient = open(PatientDetailActivity.class, intent);
        // The section is tapped only once it is visible, which waits for the member's page to
        // load.
        waitUntil(() -> patient.findViewById(section).getVisibility() == View.VISIBLE);
        click(patient, section);
        return open(type, awaitStarted());
    }

    private <T extends Activity> T openWith(Class<T> type, String uuid) {
        Intent intent = new Intent(app(), type);
        intent.putExtra("model", member(uuid));
        return open(type, intent);
    }

    /** "label value%" of each slice, once the server answer has filled the pie. */
    private static String pie(Activity activity) {
        PieChartView view = (PieChartView) activity.findViewById(R.id.pieChart);
        // pieChartData is private and null until the answer is applied, so it is polled through
        // reflection.
        waitUntil(() -> field(view, "pieChartData") != null);
        List<String> slices = new ArrayList<>();
        for (SliceValue slice : ((PieChartData) field(view, "pieChartData")).getValues()) {
            // Values are cast to int, so a slice of 65.0 prints as 65, joined to its label by a
            // space.
            slices.add(slice.getLabel() + " " + (int) slice.getValue());
        }
        return slices.toString();
    }

    private static Object field(Object owner, String name) {
        try {
            // getDeclaredField looks only at the exact runtime class, so the field must be
            // declared there and not in a superclass.
            Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /** The points of each line as "x:value", oldest first. */
    private static String lines(View parent) {
        List<String> lines = new ArrayList<>();
        // One string per data set, in the chart's order; each entry is its x index and value, for
        // example "0:6.8 1:6.5".
        for (LineDataSet set : ((LineChart) parent.findViewById(R.id.chartView)).getData().getDataSets()) {
            StringBuilder b = new StringBuilder();
            for (Entry e : set.getYVals()) {
                b.append(e.getXIndex()).append(':').append(e.getVal()).append(' ');
            }
            lines.add(b.toString().trim());
        }
        return lines.toString();
    }

    private static int color(int id) {
        return app().getResources().getColor(id);
    }

    /** The list rows as shown: the texts of the given ids, a value text followed by its mark (H, L or N by colour). */
    private static List<String> rows(ListView list, int... ids) {
        List<String> rows = new ArrayList<>();
        // Counting starts after the header views, so the first data row is element 0 of the
        // result.
        for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            StringBuilder b = new StringBuilder();
            for (int id : ids) {
                TextView text = (TextView) row.findViewById(id);
                // Ids missing from a row are skipped, so a date row yields only its date text.
                if (text != null) {
                    int c = text.getCurrentTextColor();
                    // Each text's colour is compared with resource colours: blood_high gives H,
                    // blood_low L, viewfinder_frame N, and any other colour no mark, so dates and
                    // times stay unmarked.
                    String mark = c == color(R.color.blood_high) ? "H" : c == color(R.color.blood_low) ? "L"
                            : c == color(R.color.viewfinder_frame) ? "N" : "";
                    b.append(b.length() == 0 ? "" : " ").append(text.getText()).append(mark);
                }
            }
            rows.add(b.toString());
        }
        return rows;
    }

    private static ListView journal(Activity activity, int size) {
        ListView list = ((PullToRefreshListView) activity.findViewById(R.id.journal_list)).getRefreshableView();
        // Polls until the data rows, the count minus the headers, reach the expected size.
        waitUntil(() -> list.getAdapter().getCount() - list.getHeaderViewsCount() == size);
        return list;
    }

    /** Drags the journal list up from its last row (next page) or down from where it is, at its top (first page again). */
    private static void pull(Activity activity, boolean up) {
        PullToRefreshListView view = (PullToRefreshListView) activity.findViewById(R.id.journal_list);
        ListView list = view.getRefreshableView();
        if (up) {
            // For an upward pull the last row is selected first, so the drag starts with the list
            // at its end.
            list.setSelection(list.getCount() - 1);
        }
        // 100 ms of looper time lets the selection settle before the drag.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        long t = SystemClock.uptimeMillis();
        // Both events share one timestamp; an upward pull goes from y 700 to y 100, a downward one
        // from 100 to 700, a 600 px drag either way.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, up ? 700 : 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, up ? 100 : 700, 0));
        // Idling runs the refresh callbacks that the drag triggered.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void glucosePieLineAndDailyJournal() {
        BloodGlucoseDetailActivity detail = fromPatientScreen("f3", R.id.patient_bloodsuger, BloodGlucoseDetailActivity.class);
        // page 1 = the 20 newest of 23 readings: 13 normal, 4 high, 3 low
        assertEquals("[正常 65, 偏高 20, 偏低 15]", pie(detail));
        String line = lines(detail.getWindow().getDecorView());
        // Only the two ends of the 20-point line are checked, x 0 to 19.
        assertTrue(line.startsWith("[0:6.8 1:6.5 2:5.6 "));
        assertTrue(line.endsWith(" 18:7.2 19:5.8]"));

        click(detail, R.id.watch);
        BloodGlucoseJournalActivity journal = open(BloodGlucoseJournalActivity.class, awaitStarted());
        // 26 rows: the page's 20 readings under 6 date rows, 06-06 down to 06-01.
        List<String> rows = rows(journal(journal, 26), R.id.date, R.id.time, R.id.cook_tag, R.id.record);
        assertEquals("[2025-06-06 星期五, 22:10 睡觉前 5.8N, 09:20 早餐后 7.2N, 07:15 空腹 5.0N, 2025-06-05 星期四]",
                rows.subList(0, 5).toString());
    }

    @Test
    public void glucoseJournalMarksEachMealStateAndPagesOnUnderTheSameDay() {
        // the journal's ranges: fasting 3.9-6.0, before a meal 4.4-8.0, after a meal 4.4-7.7
        BloodGlucoseJournalActivity journal = openWith(BloodGlucoseJournalActivity.class, "f3");
        List<String> rows = rows(journal(journal, 26), R.id.date, R.id.time, R.id.cook_tag, R.id.record);
        // Each value is judged by the range of its meal state: 7.9 after a meal is above 7.7, so
        // H; 6.0 before a meal and 4.2 fasting sit inside their ranges, so N.
        assertEquals("[2025-06-05 星期四, 19:50 晚餐后 9.2H, 17:50 晚餐前 8.6H, 13:40 午餐后 7.9H, "
                + "11:40 午餐前 6.0N, 06:58 空腹 4.2N]", rows.subList(4, 10).toString());
        assertEquals("[17:30 晚餐前 4.1L, 09:05 早餐后 6.9N, 07:10 空腹 4.9N, 03:10 凌晨 3.8L, "
                + "2025-06-02 星期一, 22:00 睡觉前 6.2N, 13:30 午餐后 12.3H, 11:30 午餐前 5.6N, 07:00 空腹 6.5H, "
                + "2025-06-01 星期日, 19:40 晚餐后 6.8N]", rows.subList(15, 26).toString());

        // a reading is gone from the server: pulling down shows page 1 afresh
        server.store.table("bloodSugar").remove(server.store.find("bloodSugar", "recordTime", "2025-06-06 22:10:00"));
        pull(journal, false);
        ListView list = journal(journal, 26);
        // Element 0 is the date row, whose time text is empty, so element 1 is the first reading's
        // time.
        waitUntil(() -> rows(list, R.id.time).get(1).equals("09:20"));
        // page 2: the last two readings of 06-01 go on under the same day, no second 06-01 row
        pull(journal, true);
        // 22 readings remain, so page 2 adds the last 2 readings: 26 + 2 = 28 rows, with no new
        // date row.
        rows = rows(journal(journal, 28), R.id.date, R.id.time, R.id.cook_tag, R.id.record);
        assertEquals("[2025-06-01 星期日, 19:40 晚餐后 6.8N, 13:20 午餐后 8.9H, 09:10 早餐后 7.1N, 07:05 空腹 5.2N]",
                rows.subList(23, 28).toString());
    }

    private static int spinner(Activity activity) {
        // headerProgress is a private view of the pull-to-refresh list; GONE means the refresh
        // spinner has ended.
        return ((View) field(activity.findViewById(R.id.journal_list), "headerProgress")).getVisibility();
    }

    @Test
    public void aFailedJournalRefreshEndsItsSpinnerAndSkipsNoPage() {
        BloodGlucoseJournalActivity glucose = openWith(BloodGlucoseJournalActivity.class, "f3");
        journal(glucose, 26);
        // The token is changed to "expired", so the next requests are made with a token the server
        // does not accept.
        loginAs("d1", "expired");
        pull(glucose, false);
        waitUntil(() -> spinner(glucose) == View.GONE);
        pull(glucose, true);
        // page stays at 1 after the refused request, so the next pull asks for page 2 again.
        waitUntil(() -> (int) field(glucose, "page") == 1);
        // the refused page 2 is the one asked for again, not page 3
        loginAs("d1", "td1");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the first drag's fling ends
        pull(glucose, true);
        // 29 rows: all 23 readings under 6 date rows once page 2 loads.
        journal(glucose, 29);

        BloodPressureJournalActivity pressure = openWith(BloodPressureJournalActivity.class, "f1");
        journal(pressure, 15);
        server.stop();
        pull(pressure, false);
        awaitToast("出错了，请稍后重试！");
        assertEquals(View.GONE, spinner(pressure));
    }

    @Test
    public void pressurePieLinesAndDailyJournal() {
        BloodPressureDetailActivity detail = fromPatientScreen("f1", R.id.patient_blood_pressure, BloodPressureDetailActivity.class);
        // 10 readings: 6 normal (60), 2 fast (20) and 2 slow (20), each label carrying its count.
        assertEquals("[正常6次 60, 过快2次 20, 过慢2次 20]", pie(detail));
        // Two lines of 10 points each, the lower values first and the higher second.
        assertEquals("[0:96.0 1:92.0 2:95.0 3:88.0 4:90.0 5:86.0 6:84.0 7:82.0 8:85.0 9:80.0, "
                + "0:152.0 1:146.0 2:148.0 3:139.0 4:141.0 5:135.0 6:132.0 7:128.0 8:130.0 9:125.0]", lines(detail.getWindow().getDecorView()));

        click(detail, R.id.watch);
        BloodPressureJournalActivity journal = open(BloodPressureJournalActivity.class, awaitStarted());
        List<String> rows = rows(journal(journal, 15), R.id.date, R.id.time, R.id.pressure_record, R.id.heart_rate);
        assertEquals("[2025-06-05 星期四, 20:00 125/80N 56L, 07:40 130/85N 68N, 2025-06-04 星期三, 20:15 128/82N 105H]",
                rows.subList(0, 5).toString());
        assertEquals("[07:45 141/90H 58L, 2025-06-02 星期一, 20:00 139/88N 72N, 07:35 148/95H 102H]",
                rows.subList(8, 12).toString());
    }

    @Test
    public void pressureAndHeartRateBoundaries() {
        // Each pair sits on a bound or just past it: systolic 140 is H and 139 N, 70 is N and 69
        // L; heart rate 101 is H, 100 and 60 are N, 59 is L. Diastolic stays at 50 for all four.
        String[][] readings = {{"140", "101"}, {"139", "100"}, {"70", "60"}, {"69", "59"}};
        for (int i = 0; i < readings.length; i++) {
            JsonObject row = new JsonObject();
            row.addProperty("uuid", "bx" + i);
            row.addProperty("familyId", "f2");
            row.addProperty("systolicBloodPressure", Integer.parseInt(readings[i][0]));
            row.addProperty("dastolicPressure", 50);
            row.addProperty("heartRate", Integer.parseInt(readings[i][1]));
            // Hours run 09 down to 06 on one day, so the journal lists the four readings in this
            // order under one date row.
            row.addProperty("recordTime", "2025-07-01 0" + (9 - i) + ":00:00");
            server.store.table("bloodPressure").add(row);
        }
        // The pie follows heart rate: 100 and 60 normal (2, 50), 101 fast (1, 25), 59 slow (1,
        // 25), and the 5 journal rows show f2 had no earlier readings.
        assertEquals("[正常2次 50, 过快1次 25, 过慢1次 25]", pie(openWith(BloodPressureDetailActivity.class, "f2")));
        List<String> rows = rows(journal(openWith(BloodPressureJournalActivity.class, "f2"), 5),
                R.id.date, R.id.time, R.id.pressure_record, R.id.heart_rate);
        assertEquals("[2025-07-01 星期二, 09:00 140/50H 101H, 08:00 139/50N 100N, 07:00 70/50N 60N, 06:00 69/50L 59L]",
                rows.toString());
    }

    @Test
    public void growthCurvesAndTablesOfEachTab() {
        GrowthCurveActivity growth = fromPatientScreen("f2", R.id.patient_grow, GrowthCurveActivity.class);
        waitUntil(() -> growth.findViewById(R.id.content).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, growth.findViewById(R.id.emptyView).getVisibility());
        // The tab strip's first child holds the tab views, so index 3 is the fourth tab.
        ViewGroup tabs = (ViewGroup) ((ViewGroup) growth.findViewById(R.id.tabstrip)).getChildAt(0);
        assertEquals("胸围", ((TextView) tabs.getChildAt(3)).getText().toString());

        View height = tab(growth, tabs, 0);
        // each point at the record's age in months (born 2023-05-12), as the axis is labelled
        assertEquals("[0:50.2 3:61.5 6:67.8 12:76.3 18:82.0 24:87.6]", lines(height));
        List<String> rows = rows((ListView) height.findViewById(R.id.height_record),
                R.id.myheight, R.id.date, R.id.month_ago, R.id.nomel_heigth);
        // Rows run newest first, the reverse of the chart, each with the age at the record and the
        // normal range for that age.
        assertEquals("[87.6cm 2025-05-12 2岁 79.3~93.2cm, 82.0cm 2024-11-12 1岁6个月 74.9~87.7cm, "
                + "76.3cm 2024-05-12 1岁 68.9~80.5cm, 67.8cm 2023-11-12 6个月 61.2~71.9cm, "
                + "61.5cm 2023-08-12 3个月 55.6~65.5cm, 50.2cm 2023-05-12 0个月 45.4~53.7cm]", rows.toString());

        View weight = tab(growth, tabs, 1);
        assertEquals("[0:3.3 3:6.4 6:8.0 12:9.7 18:11.0 24:12.3]", lines(weight));
        assertEquals("12.3kg 2025-05-12 2岁 9.0~15.3kg", rows((ListView) weight.findViewById(R.id.height_record),
                R.id.myheight, R.id.date, R.id.month_ago, R.id.nomel_heigth).get(0));
        View head = tab(growth, tabs, 2);
        assertEquals("[0:34.0 3:40.5 6:43.6 12:46.1 18:47.2 24:48.1]", lines(head));
        assertEquals("48.1cm 2025-05-12 2岁 44.4~51.0cm", rows((ListView) head.findViewById(R.id.height_record),
                R.id.myheight, R.id.date, R.id.month_ago, R.id.nomel_heigth).get(0));
        // the 2024-05-12 record has no chest value: five points, five rows
        View chest = tab(growth, tabs, 3);
        // Points keep their month as x: 12 is missing, and later points are not moved down.
        assertEquals("[0:32.8 3:40.1 6:43.2 18:48.0 24:49.2]", lines(chest));
        assertEquals(5, ((ListView) chest.findViewById(R.id.height_record)).getAdapter().getCount());
    }

    /** Taps a tab and returns its page. */
    private static View tab(FragmentActivity activity, ViewGroup tabs, int position) {
        // After the click, idling lets the pager switch; the page's view is found through the
        // pager adapter's tag for that position.
        tabs.getChildAt(position).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.viewpager + ":" + position).getView();
    }

    @Test
    public void growthOfAMemberWithoutRecordsShowsTheEmptyView() {
        GrowthCurveActivity empty = openWith(GrowthCurveActivity.class, "f1");
        // The empty text is polled, since it is set only once the server's answer has arrived.
        waitUntil(() -> "暂无数据".equals(text(empty, R.id.empty_view_text)));
        assertEquals(View.GONE, empty.findViewById(R.id.content).getVisibility());
    }
}
