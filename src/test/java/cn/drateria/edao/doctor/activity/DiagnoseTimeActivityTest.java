/*
 * Covers the weekly clinic-hours grid of seven day rows, each with morning, afternoon and night
 * slots. The grid is opened from the workbench to edit and save, or from a chat to send as text.
 * The test reads a slot's state from its background drawable. It reads the saved state from the
 * work definition, whose content is a JSON array with one isExist triple per day. Turning off a
 * slot that has bookings first shows a confirm dialog with the booking count, and only its confirm
 * button turns the slot off.
 */
package cn.drateria.edao.doctor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDate;

import cn.drateria.edao.doctor.R;
import cn.drateria.edao.doctor.ServerTestBase;

public class DiagnoseTimeActivityTest extends ServerTestBase {

    /**
     * Slot view ids by period index: 0 morning, 1 afternoon, 2 night.
     */
    private static final int[] SLOTS = {R.id.diagnose_time_content_am, R.id.diagnose_time_content_pm,
            R.id.diagnose_time_content_night};

    /** The cell of a week day (0 = Monday) and period (0 = morning) in the 7 × 3 grid. */
    private static View cell(Activity activity, int day, int period) {
        LinearLayout grid = (LinearLayout) activity.findViewById(R.id.parent);
        // Day rows start at child 2 of the grid, so Monday (0) is child 2 and Sunday (6) is child
        // 8.
        return grid.getChildAt(day + 2).findViewById(SLOTS[period]);
    }

    private static boolean on(View cell) {
        // A slot counts as on unless its background was created from the dashed drawable.
        return shadowOf(cell.getBackground()).getCreatedFromResId() != R.drawable.diagnose_dash;
    }

    private static void tap(View cell) {
        cell.performClick();
        // Idling runs whatever the click posted to the main looper before the test reads the cell.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private DiagnoseTimeActivity openFromWorkbench() {
        loginAs("d1", "td1");
        MainActivity main = open(MainActivity.class);
        GridView grid = (GridView) main.findViewById(R.id.parent_bottom);
        // Position 2 of the bottom grid starts the clinic-hours screen.
        grid.performItemClick(null, 2, 2);
        DiagnoseTimeActivity hours = open(DiagnoseTimeActivity.class, awaitStarted());
        // Sunday night is the last cell. The test treats a background there as the sign that the
        // loaded hours have been applied.
        waitUntil(() -> cell(hours, 6, 2).getBackground() != null);
        return hours;
    }

    private JsonArray savedWeek() {
        JsonObject work = server.store.find("definitions", "type", "work");
        // The work definition's content is a JSON string, parsed here into the seven-day array.
        return JsonParser.parseString(work.get("content").getAsString()).getAsJsonArray();
    }

    private String savedDay(int day) {
        // Returns the day's isExist array as compact JSON, for example "[true,true,false]" when
        // morning and afternoon are on.
        return savedWeek().get(day).getAsJsonObject().get("isExist").toString();
    }

    @Test
    public void weeklyHoursAreLoadedChangedAndSaved() {
        DiagnoseTimeActivity hours = openFromWorkbench();
        // Opened from the workbench, the commit button reads 提交.
        assertEquals("提交", text(hours, R.id.top_tab_commit_btn));
        // The base data has Monday afternoon on and Monday night off.
        assertTrue(on(cell(hours, 0, 1)));
        assertFalse(on(cell(hours, 0, 2)));
        // Turns Monday night on and Sunday afternoon off.
        tap(cell(hours, 0, 2));
        tap(cell(hours, 6, 1));
        assertTrue(on(cell(hours, 0, 2)));
        click(hours, R.id.top_tab_commit_btn);
        awaitToast("设置成功");
        assertTrue(hours.isFinishing());
        assertEquals("[true,true,true]", savedDay(0));
        assertEquals("[true,true,false]", savedDay(6));
    }

    @Test
    public void turningOffABookedSlotAsksHowManyAreBookedFirst() {
        JsonArray week = new JsonArray();
        for (int i = 0; i < 7; i++) {
            week.add(JsonParser.parseString("{\"isExist\":[true,true,true]}"));
        }
        // Every slot of the week is set on, so any off state later on comes from the taps.
        server.store.find("definitions", "type", "work").addProperty("content", week.toString());
        LocalDate tomorrow = LocalDate.now().plusDays(1);
        server.store.table("reservations").add(JsonParser.parseString(
                "{doctorId:'d1',uid:'p2',moment:1,bespokeTime:'" + tomorrow + "'}").getAsJsonObject());
        // Day-of-week values run from 1 for Monday to 7 for Sunday, so subtracting 1 gives the
        // grid row. A Sunday tomorrow maps to row 6.
        int row = tomorrow.getDayOfWeek().getValue() - 1;

        DiagnoseTimeActivity hours = openFromWorkbench();
        // Tapping the morning slot of tomorrow's row opens the confirm dialog instead of switching
        // the slot off.
        tap(cell(hours, row, 0));
        Dialog first = askedToDelete(null);
        assertEquals("已有2人预约,确认删除?", text(first, R.id.addblack_edit));
        first.findViewById(R.id.adddblack_btn_cancel).performClick();
        // Cancel leaves the slot on.
        assertTrue(on(cell(hours, row, 0)));

        tap(cell(hours, row, 1));
        // The afternoon slot turns off without a dialog.
        waitUntil(() -> !on(cell(hours, row, 1)));

        tap(cell(hours, row, 0));
        // The wait skips the first, cancelled dialog, so the test acts on the new one.
        Dialog second = askedToDelete(first);
        second.findViewById(R.id.adddblack_btn_commit).performClick();
        assertFalse(on(cell(hours, row, 0)));
        assertFalse(second.isShowing());
        click(hours, R.id.top_tab_commit_btn);
        awaitToast("设置成功");
        // Saved with morning and afternoon off and night still on.
        assertEquals("[false,false,true]", savedDay(row));
    }

    @Test
    public void clinicHoursAreSentAsTextInTheChat() {
        loginAs("d1", "td1");
        ChatActivity chat = WorkScreens.chatWithP1(server);
        // Tool 5 of the chat starts the hours screen.
        WorkScreens.chatTool(chat, 5);
        Intent started = awaitStarted();
        // The chat marks the start with the int extra type 1.
        assertEquals(1, started.getIntExtra("type", 0));
        DiagnoseTimeActivity hours = open(DiagnoseTimeActivity.class, started);
        waitUntil(() -> cell(hours, 6, 2).getBackground() != null);
        // Started from the chat, the commit button reads 发送.
        assertEquals("发送", text(hours, R.id.top_tab_commit_btn));
        tap(cell(hours, 0, 2));
        assertFalse(on(cell(hours, 0, 2)));
        click(hours, R.id.top_tab_commit_btn);
        // Sending closes the screen at once.
        assertTrue(hours.isFinishing());
        // The result is delivered with an explicit RESULT_OK together with the screen's result
        // intent.
        shadowOf(chat).receiveResult(started, Activity.RESULT_OK, shadowOf(hours).getResultIntent());
        // A heading line and a blank line come first, then Monday to Sunday. Each day name and
        // each on period is followed by two spaces, and lines are joined by CRLF.
        String sent = "我的门诊时间\r\n\r\n周一  上午  下午  \r\n周二  上午  \r\n周三  上午  下午  \r\n周四  上午  "
                + "\r\n周五  上午  下午  \r\n周六  上午  \r\n周日  上午  ";
        // Waits for exactly this text to arrive as a message in session s1.
        waitUntil(() -> WorkScreens.sent(server, "s1", sent));
    }

    /** Waits for a DeleteTimeDialog other than the one before. */
    private static Dialog askedToDelete(Dialog before) {
        // With before set to null, any showing dialog qualifies. Requiring the addblack_edit view,
        // which carries the booking count, keeps other dialogs from matching.
        waitUntil(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.addblack_edit) != null);
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
