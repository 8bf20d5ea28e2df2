/*
 * Tests the doctor's schedule: calendar marks, per-day lists and paging, adding, editing and
 * deleting entries, and the schedule count on MainActivity's workbench. Entries go straight into
 * the server's schedules table through addEntry, dated from TODAY so the tests hold on any day.
 * workbench opens MainActivity, waits until both counts show and clicks through to the schedule
 * screen. Results from child screens are handed back with receiveResult so the schedule screen
 * refreshes, and pausing then resuming MainActivity makes it show the new count.
 */
package cn.drateria.edao.doctor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import cn.drateria.edao.doctor.R;
import cn.drateria.edao.doctor.ServerTestBase;
import cn.drateria.edao.doctor.model.PatientManagerModel;
import cn.drateria.edao.doctor.model.ScheduleModel;
import cn.drateria.edao.doctor.view.CalendarView.KCalendar;

public class ScheduleActivityTest extends ServerTestBase {

    /**
     * Read once, so every date built within a test agrees.
     */
    private static final LocalDate TODAY = LocalDate.now();

    /** A schedule entry of d1; users is the JSON of its patients, e.g. {uid:'p1'}. */
    private void addEntry(String uuid, LocalDate day, String time, String title, String users) {
        // The fields are filled into a lenient single-quoted JSON template; workTime is the ISO
        // date, a space and the time, and users sits inside brackets, so "" gives an empty array.
        server.store.table("schedules").add(JsonParser.parseString(String.format(
                "{uuid:'%s',doctorId:'d1',title:'%s',workTime:'%s %s',users:[%s]}", uuid, title, day, time, users))
                .getAsJsonObject());
    }

    /** The workbench once it shows today's counts, and the schedule screen opened from it. */
    private ActivityController<MainActivity> workbench(String todaysEntries) {
        loginAs("d1", "td1");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // Waiting for both numbers means the workbench has loaded its counts before the click.
        waitUntil(() -> "3".equals(text(main.get(), R.id.main_work_appointment_number))
                && todaysEntries.equals(text(main.get(), R.id.main_work_schedule_number)));
        click(main.get(), R.id.main_work_schedule);
        return main;
    }

    @Test
    public void calendarMarksDaysWithEntriesAndListsADaysEntries() {
        // Days 15 and 3 exist in every month, so withDayOfMonth cannot fail whatever TODAY is.
        LocalDate last = TODAY.minusMonths(1).withDayOfMonth(15);
        LocalDate next = TODAY.plusMonths(1).withDayOfMonth(3);
        addEntry("w1", TODAY, "14:00:00", "会诊", "");
        addEntry("w2", TODAY, "08:00:00", "查房", "{uid:'p1'}");
        addEntry("w3", last, "09:00:00", "复查", "");
        addEntry("w4", next, "10:00:00", "讲座", "");
        // Twenty-one entries on one day, at hours 00 to 20, are more than the first page shows, so
        // the last one needs a pull-up.
        for (int i = 0; i < 21; i++) {
            addEntry("x" + i, next.plusDays(2), String.format("%02d:00:00", i), "门诊" + i, "");
        }
        loginAs("d1", "td1");
        ScheduleActivity schedule = open(ScheduleActivity.class);
        KCalendar calendar = (KCalendar) schedule.findViewById(R.id.schedule_calendar);
        ListView list = WorkScreens.list(schedule, R.id.schedule_list);
        // Today's two entries show as three items; the list always counts one item more than the
        // entries, so an empty day counts 1.
        waitUntil(() -> list.getAdapter().getCount() == 3);
        // Rows are ordered by time: the 08:00 entry comes first although it was added second.
        assertEquals("08:00", WorkScreens.row(list, 0, R.id.schedule_time));
        assertEquals("会诊", WorkScreens.row(list, 1, R.id.schedule_title));
        // A day with entries gets the green circle; the mark loads after the list.
        waitUntil(() -> Integer.valueOf(R.mipmap.circle_green).equals(WorkScreens.mark(calendar, TODAY)));

        // Tapping the first day of next month moves the calendar to that month, then next's mark
        // loads.
        WorkScreens.tap(calendar, TODAY.withDayOfMonth(1).plusMonths(1));
        waitUntil(() -> Integer.valueOf(R.mipmap.circle_green).equals(WorkScreens.mark(calendar, next)));
        WorkScreens.tap(calendar, next);
        // One entry on next gives two items.
        waitUntil(() -> list.getAdapter().getCount() == 2 && "讲座".equals(WorkScreens.row(list, 0, R.id.schedule_title)));
        WorkScreens.tap(calendar, next.plusDays(1));
        // The day after next has no entries, so only the extra item and the empty text remain.
        waitUntil(() -> "您还没有日程".equals(text(schedule, R.id.empty_view_text)));
        assertEquals(1, list.getAdapter().getCount());
        WorkScreens.tap(calendar, next.plusDays(2));
        // 21 items are the first 20 entries plus the extra one; pulling up fetches the 21st,
        // giving 22 with 门诊20 at position 20.
        waitUntil(() -> list.getAdapter().getCount() == 21);
        PullToRefreshListView pull = (PullToRefreshListView) schedule.findViewById(R.id.schedule_list);
        // The pull-up listener is called directly through the private onRefreshListener2 field
        // rather than by a drag gesture.
        ReflectionHelpers.<PullToRefreshBase.OnRefreshListener2<ListView>>getField(pull, "onRefreshListener2")
                .onPullUpToRefresh(pull);
        waitUntil(() -> list.getAdapter().getCount() == 22);
        assertEquals("门诊20", WorkScreens.row(list, 20, R.id.schedule_title));

        // Two steps back from next month reach last month, where the past day's mark is gray.
        calendar.lastMonth();
        calendar.lastMonth();
        waitUntil(() -> Integer.valueOf(R.mipmap.circle_gray).equals(WorkScreens.mark(calendar, last)));
        // Changing d1's token on the server makes the next request fail, so the day shows the
        // load-failure text.
        server.store.find("users", "uid", "d1").addProperty("token", "changed");
        WorkScreens.tap(calendar, last);
        waitUntil(() -> "获取日程失败，刷新重试".equals(text(schedule, R.id.empty_view_text)));
    }

    @Test
    public void newEntryForTodayIsSavedMarkedListedAndCountedOnTheWorkbench() {
        // Nothing is seeded, so the workbench shows 0 entries for today.
        ActivityController<MainActivity> main = workbench("0");
        ScheduleActivity schedule = open(ScheduleActivity.class, awaitStarted());
        waitUntil(() -> "您还没有日程".equals(text(schedule, R.id.empty_view_text)));
        click(schedule, R.id.top_tab_commit_btn);
        Intent addIntent = awaitStarted();
        AddScheduleActivity add = open(AddScheduleActivity.class, addIntent);
        // A new entry defaults to today's date.
        assertEquals(TODAY.format(DateTimeFormatter.ofPattern("yyyy年MM月dd日")), text(add, R.id.add_schedule_date_text));
        click(add, R.id.top_tab_commit_btn);
        // Saving without a title is refused.
        assertEquals("请填写标题", toast());
        type(add, R.id.add_visitplan_title, "科室例会");
        click(add, R.id.add_schedule_time);
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // The picked time only reaches the screen once the positive button is pressed.
        picker.updateTime(9, 30);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("09:30", text(add, R.id.add_schedule_time_text));

        click(add, R.id.add_schedule_add);
        Intent chooseIntent = awaitStarted();
        ChoosePatientActivity choose = open(ChoosePatientActivity.class, chooseIntent);
        ListView patients = (ListView) choose.findViewById(R.id.mypatient_list);
        waitUntil(() -> patients.getAdapter().getCount() > 0);
        for (int i = 0; i < patients.getAdapter().getCount(); i++) {
            Object item = patients.getAdapter().getItem(i);
            if (item instanceof PatientManagerModel && "p2".equals(((PatientManagerModel) item).getUid())) {
                WorkScreens.clickRow(patients, i);
            }
        }
        click(choose, R.id.top_tab_commit_btn);
        // The chooser's result is handed back by hand, and the add screen then lists one patient.
        shadowOf(add).receiveResult(chooseIntent, Activity.RESULT_OK, shadowOf(choose).getResultIntent());
        assertEquals(1, ((ViewGroup) add.findViewById(R.id.schedule_scroll)).getChildCount());
        click(add, R.id.top_tab_commit_btn);
        waitUntil(add::isFinishing);
        // The table started empty, so index 0 is the new entry; the picked 09:30 is saved with
        // seconds added.
        JsonObject saved = server.store.table("schedules").get(0);
        assertEquals("科室例会", saved.get("title").getAsString());
        assertEquals(TODAY + " 09:30:00", saved.get("workTime").getAsString());
        assertEquals("[{\"uid\":\"p2\"}]", saved.get("users").toString());

        // The returned result makes the schedule screen refresh its mark and list: one entry, two
        // items.
        shadowOf(schedule).receiveResult(addIntent, Activity.RESULT_OK, shadowOf(add).getResultIntent());
        KCalendar calendar = (KCalendar) schedule.findViewById(R.id.schedule_calendar);
        assertEquals(R.mipmap.circle_green, (int) WorkScreens.mark(calendar, TODAY));
        ListView list = WorkScreens.list(schedule, R.id.schedule_list);
        waitUntil(() -> list.getAdapter().getCount() == 2);
        assertEquals("科室例会", WorkScreens.row(list, 0, R.id.schedule_title));
        // Pausing and resuming the workbench makes it show the new count of 1.
        main.pause().resume();
        assertEquals("1", text(main.get(), R.id.main_work_schedule_number));
    }

    @Test
    public void entryIsShownAndDeletedAndTheMarkAndWorkbenchCountFollow() {
        addEntry("w1", TODAY, "10:00:00", "查房", "{uid:'p1'}");
        addEntry("w2", TODAY, "15:00:00", "会诊", "");
        ActivityController<MainActivity> main = workbench("2");
        ScheduleActivity schedule = open(ScheduleActivity.class, awaitStarted());
        KCalendar calendar = (KCalendar) schedule.findViewById(R.id.schedule_calendar);
        ListView list = WorkScreens.list(schedule, R.id.schedule_list);
        // Two entries give three items; the mark is awaited too so later asserts compare against a
        // loaded calendar.
        waitUntil(() -> list.getAdapter().getCount() == 3 && WorkScreens.mark(calendar, TODAY) != null);
        // Row 0 is the 10:00 entry, w1.
        WorkScreens.clickRow(list, 0);
        Intent detailIntent = awaitStarted();
        ScheduleDetailActivity detail = open(ScheduleDetailActivity.class, detailIntent);
        assertEquals("查房", text(detail, R.id.add_visitplan_title));
        // The detail screen joins the date and time with two spaces.
        assertEquals(TODAY.format(DateTimeFormatter.ofPattern("yyyy年MM月dd日")) + "  10:00",
                text(detail, R.id.add_schedule_date_text));
        assertEquals(1, ((ViewGroup) detail.findViewById(R.id.schedule_scroll)).getChildCount());
        // On the detail screen the commit button deletes the entry.
        click(detail, R.id.top_tab_commit_btn);
        awaitToast("删除成功!");
        assertNull(server.store.find("schedules", "uuid", "w1"));
        shadowOf(schedule).receiveResult(detailIntent, Activity.RESULT_OK, shadowOf(detail).getResultIntent());
        assertEquals(2, list.getAdapter().getCount());
        // One entry remains, so today keeps its mark.
        assertNotNull(WorkScreens.mark(calendar, TODAY));

        // the day's last entry takes the mark with it
        WorkScreens.clickRow(list, 0);
        Intent lastIntent = awaitStarted();
        ScheduleDetailActivity last = open(ScheduleDetailActivity.class, lastIntent);
        click(last, R.id.top_tab_commit_btn);
        waitUntil(last::isFinishing);
        shadowOf(schedule).receiveResult(lastIntent, Activity.RESULT_OK, shadowOf(last).getResultIntent());
        // With the day's last entry gone, the mark is removed and the empty text shows.
        assertNull(WorkScreens.mark(calendar, TODAY));
        assertEquals("您还没有日程", text(schedule, R.id.empty_view_text));
        main.pause().resume();
        assertEquals("0", text(main.get(), R.id.main_work_schedule_number));

        // Reopening w1's detail intent tries to delete it again, and the server reports it
        // missing.
        ScheduleDetailActivity again = open(ScheduleDetailActivity.class, detailIntent);
        click(again, R.id.top_tab_commit_btn);
        awaitToast("删除失败!日程不存在");
    }

    @Test
    public void entryOpenedForEditingKeepsItsTimeAndSavesANewTitle() {
        addEntry("w1", TODAY, "10:00:00", "查房", "{uid:'p1'}");
        loginAs("d1", "td1");
        ScheduleActivity schedule = open(ScheduleActivity.class);
        ListView list = WorkScreens.list(schedule, R.id.schedule_list);
        waitUntil(() -> list.getAdapter().getCount() == 2);
        WorkScreens.clickRow(list, 0);
        // Only the model extra of the started intent is copied into a new AddScheduleActivity
        // intent, which opens the entry for editing.
        AddScheduleActivity edit = open(AddScheduleActivity.class, new Intent(app(), AddScheduleActivity.class)
                .putExtra("model", awaitStarted().<ScheduleModel>getParcelableExtra("model")));
        assertEquals("查房", text(edit, R.id.add_visitplan_title));
        assertEquals("10:00", text(edit, R.id.add_schedule_time_text));
        type(edit, R.id.add_visitplan_title, "教学查房");
        click(edit, R.id.top_tab_commit_btn);
        waitUntil(edit::isFinishing);
        JsonObject saved = server.store.find("schedules", "uuid", "w1");
        assertEquals("教学查房", saved.get("title").getAsString());
        // The time is kept and the entry is updated in place, so the table still holds one row.
        assertEquals(TODAY + " 10:00:00", saved.get("workTime").getAsString());
        assertEquals(1, server.store.table("schedules").size());
    }
}
