/*
 * Exercises the main screen: its three tabs, the one-time notice tip, exiting with back twice, the
 * workbench counters, the consultation list and an expired token. Tests seed server tables, open
 * MainActivity as a logged-in doctor and wait for asynchronous loads. Patient messages reach the
 * open screen through startPush and the server's message endpoint.
 */
package cn.drateria.edao.doctor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.ListView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;

import cn.drateria.edao.doctor.R;
import cn.drateria.edao.doctor.ServerTestBase;
import cn.drateria.edao.doctor.db.UserInfoKeeper;
import cn.drateria.edao.doctor.fragments.MainWorkFragment;
import cn.drateria.edao.doctor.fragments.PatientFragment;
import cn.drateria.edao.doctor.fragments.UserFragment;
import cn.drateria.edao.doctor.model.DiagnoseModel;

public class MainActivityTest extends ServerTestBase {

    /**
     * Tabs are fragments tagged tabs0 to tabs2, and the workbench tab, tabs1, is shown first.
     */
    private static Object tab(MainActivity main, int i) {
        return main.getSupportFragmentManager().findFragmentByTag("tabs" + i);
    }

    private static void back(MainActivity main) {
        // Calls onKeyDown directly with a back key-down event, which is where the exit check runs.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void tabsSwitchTipsShowOnceAndBackTwiceExits() {
        loginAs("d1", "td1");
        MainActivity main = open(MainActivity.class);
        assertTrue(tab(main, 1) instanceof MainWorkFragment);
        click(main, R.id.click_1_text);
        assertTrue(tab(main, 0) instanceof PatientFragment);
        click(main, R.id.click_3_text);
        assertTrue(tab(main, 2) instanceof UserFragment);

        ImageView notice = (ImageView) main.findViewById(R.id.notice);
        assertEquals(View.VISIBLE, notice.getVisibility());
        waitUntil(() -> notice.getDrawable() != null);
        Drawable first = notice.getDrawable();
        // The first tap swaps the tip to another image and keeps it visible; the second tap hides
        // it and saves that it was read.
        notice.performClick();
        waitUntil(() -> notice.getDrawable() != first);
        assertEquals(View.VISIBLE, notice.getVisibility());
        notice.performClick();
        assertEquals(View.GONE, notice.getVisibility());
        assertTrue(new UserInfoKeeper(main).readNotice());

        // The first back only warns with a toast; the second back finishes the activity.
        back(main);
        assertEquals("再按一次退出", toast());
        assertFalse(main.isFinishing());
        back(main);
        assertTrue(main.isFinishing());

        // A new main screen reads the saved flag and keeps the tip hidden.
        MainActivity again = open(MainActivity.class);
        click(again, R.id.click_3_text);
        assertEquals(View.GONE, again.findViewById(R.id.notice).getVisibility());
    }

    @Test
    public void workbenchShowsCountsAndAPatientMessageLive() throws Exception {
        loginAs("d1", "td1");
        // A schedule for d1 at 09:00 today accounts for the schedule count of 1.
        JsonObject work = new JsonObject();
        work.addProperty("uuid", "w1");
        work.addProperty("doctorId", "d1");
        work.addProperty("title", "查房");
        work.addProperty("workTime", new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + " 09:00:00");
        server.store.table("schedules").add(work);
        MainActivity main = open(MainActivity.class);
        // 12 appraisals, 2 low: 100 - 16; accepted patients p1 p2 p3 p5; question sessions s1 s2;
        // 3 bookings today
        waitUntil(() -> text(main, R.id.main_work_appointment_number).equals("3")
                && text(main, R.id.main_work_schedule_number).equals("1")
                && text(main, R.id.main_work_patient_number).equals("4")
                && text(main, R.id.main_work_answer_number).equals("2")
                && text(main, R.id.main_work_satisfaction).equals("84"));
        assertEquals("您还没有新消息哦！", text(main, R.id.main_work_newmsg_content));
        assertEquals("0条", text(main, R.id.main_work_newmsg_number));

        // With push running, a message sent with patient token tp1 on session s1 updates the
        // newest-message text and count while the screen is open.
        startPush("d1");
        apiAs("tp1", "/iface/token/message/push", "sessionid", "s1", "type", "txt", "content", "头还是有点晕");
        waitUntil(() -> text(main, R.id.main_work_newmsg_content).equals("头还是有点晕"));
        assertEquals("1条", text(main, R.id.main_work_newmsg_number));
    }

    @Test
    public void consultationsTabPagesOnPullUpAndARowOpensTheChat() {
        loginAs("d2", "td2");
        // d2 has no consultations, so the list shows its empty text.
        MainActivity none = open(MainActivity.class);
        click(none, R.id.click_1_text);
        waitUntil(() -> text(none, R.id.empty_view_text).equals("您还没有问诊信息哦"));

        loginAs("d1", "td1");
        // Adds ten copies of s1, named old0 to old9, under the store's lock; their createTime
        // values run from 1700000000000 for old0 to 1700000000090 for old9, and they come after
        // the seeded sessions in the list.
        synchronized (server.store) {
            for (int i = 0; i < 10; i++) {
                JsonObject s = server.store.find("sessions", "sessionid", "s1").deepCopy();
                s.addProperty("sessionid", "old" + i);
                s.addProperty("createTime", "17000000000" + i + "0");
                server.store.table("sessions").add(s);
            }
        }
        MainActivity main = open(MainActivity.class);
        click(main, R.id.click_1_text);
        PullToRefreshListView pull = (PullToRefreshListView) main.findViewById(R.id.listview);
        ListView rows = pull.getRefreshableView();
        // Adapter positions include one header, so count − 1 is the number of sessions; the first
        // page holds 10 of the 12.
        waitUntil(() -> rows.getAdapter().getCount() - 1 == 10);
        assertEquals("s2", ((DiagnoseModel) rows.getAdapter().getItem(1)).getSessionid());
        // Selecting the last row, letting layout run and scrolling further puts the list at its
        // bottom before the upward swipe.
        rows.setSelection(10);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        rows.scrollListBy(10000);
        pull.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 1000, 0));
        pull.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
        waitUntil(() -> rows.getAdapter().getCount() - 1 == 12);
        // The second page adds the last two sessions and ends with old0, which has the smallest
        // createTime.
        assertEquals("old0", ((DiagnoseModel) rows.getAdapter().getItem(12)).getSessionid());

        // Position 1, the first after the header, is s2; tapping it starts the chat, which shows
        // that patient's question.
        rows.performItemClick(null, 1, 1);
        Intent chat = nextStarted();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("孩子发烧38.5度两天了，还有点咳嗽，该怎么办？", text(open(ChatActivity.class, chat), R.id.msg));
    }

    @Test
    public void anExpiredTokenSendsTheDoctorToLogin() {
        // The server refuses the token "expired", so opening main starts login and closes main.
        loginAs("d1", "expired");
        MainActivity main = open(MainActivity.class);
        assertEquals(LoginActivity.class.getName(), awaitStarted().getComponent().getClassName());
        assertTrue(main.isFinishing());
    }
}
