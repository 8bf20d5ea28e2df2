/*
 * Books an extra appointment for a chat's patient through the add-code screen that the chat's tool
 * grid starts. It then checks the stored reservation, the confirmation the chat sends once it gets
 * the result, and the row on the reservations calendar. Both tests read the reservations table's
 * size before committing and look at the row at that index afterwards, so each accepted commit
 * must append one row and a refused one none.
 */
package cn.drateria.edao.doctor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.google.gson.JsonObject;

import org.junit.Test;

import java.time.LocalDate;
import java.util.List;

import cn.drateria.edao.doctor.R;
import cn.drateria.edao.doctor.ServerTestBase;
import cn.drateria.edao.doctor.view.CalendarView.KCalendar;

public class AddCodeActivityTest extends ServerTestBase {

    @Test
    public void extraAppointmentBooksTheChatsPatientAndShowsAmongTheReservations() {
        loginAs("d1", "td1");
        ChatActivity chat = WorkScreens.chatWithP1(server);
        // Tool 6 of the chat's grid starts the add-code screen, with the chat's patient id as the
        // patientId extra.
        WorkScreens.chatTool(chat, 6);
        Intent started = awaitStarted();
        assertEquals("p1", started.getStringExtra("patientId"));
        AddCodeActivity add = open(AddCodeActivity.class, started);
        List<JsonObject> bookings = server.store.table("reservations");
        // The table size before any commit is the index the new booking will take; the refused
        // commits below must leave it unchanged.
        int before = bookings.size();
        click(add, R.id.top_tab_commit_btn);
        assertEquals("请选择上班时间", toast());
        assertFalse(add.isFinishing());

        LocalDate today = LocalDate.now();
        // The 28th is picked when today is before it, otherwise the 20th: on the 15th the test
        // books the 28th, on the 28th or 30th it books the 20th.
        LocalDate day = today.withDayOfMonth(today.getDayOfMonth() < 28 ? 28 : 20);
        WorkScreens.tap((KCalendar) add.findViewById(R.id.addcode_calendar), day);
        click(add, R.id.addcode_pm);
        type(add, R.id.addcode_comment, "请空腹前来");
        // Replacing the stored token makes the commit fail as an expired login, so the screen
        // stays open and nothing is booked; restoring td1 lets the same filled form go through.
        server.store.find("users", "uid", "d1").addProperty("token", "changed");
        click(add, R.id.top_tab_commit_btn);
        awaitToast("加号失败,登录已过期，请重新登录");
        assertFalse(add.isFinishing());
        assertEquals(before, bookings.size());
        server.store.find("users", "uid", "d1").addProperty("token", "td1");
        click(add, R.id.top_tab_commit_btn);
        waitUntil(add::isFinishing);
        JsonObject booked = bookings.get(before);
        assertEquals("p1", booked.get("uid").getAsString());
        assertEquals(day.toString(), booked.get("bespokeTime").getAsString());
        // moment 2 is how the afternoon choice (addcode_pm) is stored.
        assertEquals(2, booked.get("moment").getAsInt());
        assertEquals("请空腹前来", booked.get("comment").getAsString());
        // The add screen's result is delivered to the chat by hand; the chat then sends the
        // confirmation naming the day and the afternoon on session s1.
        shadowOf(chat).receiveResult(started, Activity.RESULT_OK, shadowOf(add).getResultIntent());
        waitUntil(() -> WorkScreens.sent(server, "s1",
                "您好，在" + day + "下午已为您加号。请准时前往出诊，直接找到我出示本条加号即可。"));

        DiagnoseReservationActivity reservations = open(DiagnoseReservationActivity.class);
        waitUntil(() -> text(reservations, R.id.rservation_title).length() > 0);
        WorkScreens.tap((KCalendar) reservations.findViewById(R.id.rservation_calendar), day);
        // The expected headline count is every booking on that day whose doctorId is d1, counted
        // from the store, so bookings already present are included.
        long count = server.store.where("reservations", "bespokeTime", day.toString()).stream()
                .filter(b -> "d1".equals(b.get("doctorId").getAsString())).count();
        waitUntil(() -> ("今天一共" + count + "位患者").equals(text(reservations, R.id.rservation_title)));
        ListView list = WorkScreens.list(reservations, R.id.rservation_list);
        // The new booking is expected in the last data row: adapter count minus header rows minus
        // one.
        int last = list.getAdapter().getCount() - list.getHeaderViewsCount() - 1;
        assertEquals("明明爸爸", WorkScreens.row(list, last, R.id.reservationicon_name));
        assertEquals("下午", WorkScreens.row(list, last, R.id.reservationicon_time));
    }

    @Test
    public void extraAppointmentFromAChatOpenedWithItsSessionAloneBooksThePatientTheChatLoaded() {
        loginAs("d1", "td1");
        // Opened by session id alone, the chat gets no patient id; waiting for the title shows it
        // has loaded the session's patient, and the booking must go to p2.
        ChatActivity chat = openChat("s2");
        waitUntil(() -> "李芳".equals(chat.getTitleText().getText().toString()));
        WorkScreens.chatTool(chat, 6);
        AddCodeActivity add = open(AddCodeActivity.class, awaitStarted());
        List<JsonObject> bookings = server.store.table("reservations");
        int before = bookings.size();
        click(add, R.id.addcode_am);
        click(add, R.id.top_tab_commit_btn);
        waitUntil(add::isFinishing);
        assertEquals("p2", bookings.get(before).get("uid").getAsString());
    }
}
