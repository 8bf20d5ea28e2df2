/*
 * Drives the about screen against the test server's store in two cases. In the first, the store's
 * update row carries a newer version, so an update offered and declined at start-up is offered
 * again from the about screen, and the service number is dialled. In the second, the default row
 * leaves no update, so only the version shows, and feedback text ends up in the store's ideas
 * table.
 */
package cn.drateria.edao.doctor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import cn.drateria.edao.doctor.R;
import cn.drateria.edao.doctor.ServerTestBase;
import server.Store;

public class AboutEdaoActivityTest extends ServerTestBase {

    @Test
    public void updateDeclinedAtStartUpIsOfferedAgainAndSupportIsDialled() {
        // The store is locked while its update row is edited because the server reads it too;
        // versionName 1.1 is what the second dialog's title and the "has update" label later
        // reflect.
        synchronized (server.store) {
            server.store.table("update").get(0).addProperty("versionCode", 2);
            server.store.table("update").get(0).addProperty("versionName", "1.1");
        }
        loginAs("d1", "td1");
        open(LoadingActivity.class);
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog atStartUp = ShadowAlertDialog.getLatestAlertDialog();
        // The negative button declines the start-up offer; the wait then idles the main looper in
        // 100 ms steps until the loading screen has started its next activity.
        atStartUp.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return nextStarted() != null;
        });

        AboutEdaoActivity about = open(AboutEdaoActivity.class);
        assertEquals("当前版本 1.0      有更新", text(about, R.id.current_code));
        click(about, R.id.check_update);
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        // assertNotSame shows the about screen built a fresh dialog rather than leaving the
        // start-up one as the latest.
        assertNotSame(atStartUp, again);
        assertEquals("发现新版本 1.1", shadowOf(again).getTitle().toString());
        click(about, R.id.call_service);
        Intent dial = nextStarted();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:000-00000000", dial.getDataString());
    }

    @Test
    public void withoutAnUpdateOnlyTheVersionShowsAndFeedbackIsSent() {
        loginAs("d1", "td1");
        AboutEdaoActivity about = open(AboutEdaoActivity.class);
        assertEquals("当前版本 1.0", text(about, R.id.current_code));
        click(about, R.id.check_update);
        // With the default update row no dialog is built, so the latest-dialog shadow stays null.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        click(about, R.id.feedback);
        FeedBackActivity feedback = open(FeedBackActivity.class, nextStarted());
        // An empty commit is refused with a toast; after typing, the same button stores the text
        // in the ideas row found by uid d1.
        click(feedback, R.id.top_tab_commit_btn);
        assertEquals("内容为空", toast());
        type(feedback, R.id.edittext, "希望增加夜间模式");
        click(feedback, R.id.top_tab_commit_btn);
        awaitToast("设置成功");
        synchronized (server.store) {
            assertEquals("希望增加夜间模式", Store.str(server.store.find("ideas", "uid", "d1"), "content"));
        }
    }
}
