/*
 * Drives MainActivity for a signed-in doctor and checks the profile card and menu rows of the tab
 * reached through click_3_text. meTab is the shared entry point. It logs in, waits for the base
 * user model to carry the expected nickname, switches tabs, and then waits until the application's
 * user info model object is replaced, so callers start only after the card's data has arrived.
 * approval and row read children of scroll_layout by index, so the tests depend on the
 * certification row being first and the invite row sixth.
 */
package cn.drateria.edao.doctor.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;

import cn.drateria.edao.doctor.R;
import cn.drateria.edao.doctor.ServerTestBase;
import cn.drateria.edao.doctor.activity.MainActivity;
import cn.drateria.edao.doctor.application.MainApplication;

public class UserFragmentTest extends ServerTestBase {

    /** MainActivity on the "me" tab, once the home tab has loaded the doctor and the card its details. */
    public static MainActivity meTab(String uid, String token, String name) {
        loginAs(uid, token);
        MainApplication application = (MainApplication) app();
        // Kept only for an identity comparison: the later wait ends when a different model object
        // is set, not when fields of this one change.
        Object stored = application.getUserInfoModel();
        MainActivity main = open(MainActivity.class);
        waitUntil(() -> name.equals(application.getBaseUserModel().getNickName()));
        click(main, R.id.click_3_text);
        waitUntil(() -> application.getUserInfoModel() != stored);
        return main;
    }

    public static TextView approval(MainActivity main) {
        return (TextView) row(main, 0).findViewById(R.id.msg);
    }

    public static ViewGroup row(MainActivity main, int i) {
        return (ViewGroup) ((ViewGroup) main.findViewById(R.id.scroll_layout)).getChildAt(i);
    }

    @Test
    public void cardShowsNameJobTitleAndCertification() {
        MainActivity main = meTab("d1", "td1", "林志远");
        waitUntil(() -> "主任医师".equals(text(main, R.id.doctor_position)));
        assertEquals("林志远", text(main, R.id.doctor_name));
        assertEquals("已认证", approval(main).getText().toString());
    }

    @Test
    public void uncertifiedCardTurnsCertifiedOnlyOnTheAuthBroadcastAndNeedsBasicInfoFirst() {
        MainActivity main = meTab("d2", "td2", "周敏");
        assertEquals("未认证", approval(main).getText().toString());
        // receive_msg_doc is a different action. The label must still read uncertified after it,
        // which shows that only auth_success_doc changes it.
        app().sendBroadcast(new Intent("receive_msg_doc"));
        waitUntil(() -> true);
        assertEquals("未认证", approval(main).getText().toString());
        app().sendBroadcast(new Intent("auth_success_doc"));
        waitUntil(() -> "已认证".equals(approval(main).getText().toString()));

        // Consumes any intent started earlier, so the assertNull below concerns only what the row
        // click starts.
        nextStarted();
        row(main, 0).performClick();
        assertEquals("请先完善基础信息", toast());
        assertNull(nextStarted());
    }

    @Test
    public void inviteHandsTheInvitationToTheShareChooser() {
        MainActivity main = meTab("d1", "td1", "林志远");
        // Row 5 is the invite row. The chooser wraps the share intent in EXTRA_INTENT, and the
        // text checked below carries the doctor's name and the download link.
        row(main, 5).performClick();
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.startsWith("我是林志远，我在使用【e道健康】"));
        assertTrue(text, text.endsWith("http://files.example/apk/doctor.apk"));
    }
}
