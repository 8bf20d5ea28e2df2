/*
 * Checks the offline-appointment screen reached from the workbench. The calendar marks days with
 * reservations, a chosen day lists its patients with morning or afternoon, and a row opens that
 * patient. The daily-limit settings screen saves offlineMax on the doctor's user row. Both tests
 * enter through openFromWorkbench, which waits for the workbench to load, and then wait for text
 * and calendar marks that the server delivers. Extra reservations go straight into the
 * reservations table, with dates counted from today.
 */
package cn.drateria.edao.doctor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.ToggleButton;

import com.google.gson.JsonParser;

import org.junit.Test;

import java.time.LocalDate;

import cn.drateria.edao.doctor.R;
import cn.drateria.edao.doctor.ServerTestBase;
import cn.drateria.edao.doctor.view.CalendarView.KCalendar;

public class DiagnoseReservationActivityTest extends ServerTestBase {

    /**
     * Read once when the class loads. The seeded dates and the checked marks are all computed from
     * it.
     */
    private static final LocalDate TODAY = LocalDate.now();

    private DiagnoseReservationActivity openFromWorkbench() {
        loginAs("d1", "td1");
        MainActivity main = open(MainActivity.class);
        // Waits until the workbench shows 3 appointments before tapping its diagnose entry. The
        // reservation screen later reports the same count for today.
        waitUntil(() -> "3".equals(text(main, R.id.main_work_appointment_number)));
        click(main, R.id.main_work_diagnose);
        return open(DiagnoseReservationActivity.class, awaitStarted());
    }

    @Test
    public void monthMarksAndADaysPatientsAreShown() {
        // The 10th of the previous month, a past day used to check the gray mark.
        LocalDate last = TODAY.minusMonths(1).withDayOfMonth(10);
        server.store.table("reservations").add(JsonParser.parseString(
                "{doctorId:'d1',uid:'p3',moment:3,bespokeTime:'" + last + "'}").getAsJsonObject());
        DiagnoseReservationActivity reservations = openFromWorkbench();
        KCalendar calendar = (KCalendar) reservations.findViewById(R.id.rservation_calendar);
        ListView list = WorkScreens.list(reservations, R.id.rservation_list);
        // The title count and today's mark arrive through separate loads, so the wait covers both.
        waitUntil(() -> "今天一共3位患者".equals(text(reservations, R.id.rservation_title))
                && WorkScreens.mark(calendar, TODAY) != null);
        // Today has reservations, so it carries the green circle.
        assertEquals(R.mipmap.circle_green, (int) WorkScreens.mark(calendar, TODAY));
        assertEquals("明明爸爸", WorkScreens.row(list, 0, R.id.reservationicon_name));
        assertEquals("上午", WorkScreens.row(list, 0, R.id.reservationicon_time));
        assertEquals("丽华", WorkScreens.row(list, 2, R.id.reservationicon_name));
        assertEquals("下午", WorkScreens.row(list, 2, R.id.reservationicon_time));
        // Position 1 is the middle patient, whose row opens the patient detail with uid p1.
        list.performItemClick(null, 1, 0);
        Intent detail = awaitStarted();
        assertEquals(PatientDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("p1", detail.getStringExtra("uid"));
        open(PatientDetailActivity.class, detail);

        // The 8th of next month, where the test expects two more patients.
        LocalDate next = TODAY.plusMonths(1).withDayOfMonth(8);
        // Tapping the first day of next month is done before checking the 8th's mark, which then
        // has to load.
        WorkScreens.tap(calendar, next.withDayOfMonth(1));
        waitUntil(() -> Integer.valueOf(R.mipmap.circle_green).equals(WorkScreens.mark(calendar, next)));
        WorkScreens.tap(calendar, next);
        // After the 8th is tapped, the title shows that day's count, although its wording says
        // today.
        waitUntil(() -> "今天一共2位患者".equals(text(reservations, R.id.rservation_title)));
        assertEquals("大伟", WorkScreens.row(list, 1, R.id.reservationicon_name));
        assertEquals("下午", WorkScreens.row(list, 1, R.id.reservationicon_time));

        // Two steps back from next month reach last month, where the past reservation shows gray
        // instead of green.
        calendar.lastMonth();
        calendar.lastMonth();
        waitUntil(() -> Integer.valueOf(R.mipmap.circle_gray).equals(WorkScreens.mark(calendar, last)));
    }

    @Test
    public void dailyLimitIsSavedAndShownOnTheNextOpen() {
        DiagnoseReservationActivity reservations = openFromWorkbench();
        click(reservations, R.id.top_tab_image_btn);
        DiagnoseReservationSetActivity set = open(DiagnoseReservationSetActivity.class, awaitStarted());
        SeekBar bar = (SeekBar) set.findViewById(R.id.reservation_progress);
        // With no limit saved yet, the setting shows 20 people and the bar sits at 20.
        assertEquals("20人", text(set, R.id.reservation_count));
        assertEquals(20, bar.getProgress());
        // Moving the bar updates the label at once.
        bar.setProgress(35);
        assertEquals("35人", text(set, R.id.reservation_count));
        click(set, R.id.top_tab_commit_btn);
        awaitToast("设置成功");
        // The screen closes itself after a successful save.
        assertTrue(set.isFinishing());
        assertEquals(35, server.store.find("users", "uid", "d1").get("offlineMax").getAsInt());

        click(reservations, R.id.top_tab_image_btn);
        DiagnoseReservationSetActivity again = open(DiagnoseReservationSetActivity.class, awaitStarted());
        assertEquals("35人", text(again, R.id.reservation_count));
        ToggleButton on = (ToggleButton) again.findViewById(R.id.reservation_switch);
        // A saved limit of 35 reads back with the switch on.
        assertTrue(on.isChecked());
        on.setChecked(false);
        click(again, R.id.top_tab_commit_btn);
        waitUntil(again::isFinishing);
        // Switching off saves 0 as the limit, and the next open reads that 0 back as switched off.
        assertEquals(0, server.store.find("users", "uid", "d1").get("offlineMax").getAsInt());

        click(reservations, R.id.top_tab_image_btn);
        DiagnoseReservationSetActivity off = open(DiagnoseReservationSetActivity.class, awaitStarted());
        assertFalse(((ToggleButton) off.findViewById(R.id.reservation_switch)).isChecked());
    }
}
