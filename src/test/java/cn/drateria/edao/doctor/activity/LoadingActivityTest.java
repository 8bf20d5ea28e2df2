/*
 * Checks where the launch screen leads: to the update dialog when the server offers a newer
 * version, otherwise to the guide, login or main screen chosen from a stored guide flag and the
 * saved account. afterSplash moves the main looper's clock on in 100 ms steps until a start is
 * recorded. startUp, which other tests also use, opens the launcher and returns the short class
 * name of the screen it started.
 */
package cn.drateria.edao.doctor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import cn.drateria.edao.doctor.ServerTestBase;
import cn.drateria.edao.doctor.application.MainApplication;
import cn.drateria.edao.doctor.service.PushService;

public class LoadingActivityTest extends ServerTestBase {

    /** Opens the launcher; see afterSplash. */
    static String startUp() {
        open(LoadingActivity.class);
        return afterSplash();
    }

    /** Runs the splash (clock and server) until the next screen starts; its class. */
    private static String afterSplash() {
        // A one-slot array lets the lambda hand back the intent it found.
        Intent[] next = new Intent[1];
        waitUntil(() -> {
            // Each check advances the looper clock by 100 ms, so timed splash steps run without
            // real waiting.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return (next[0] = nextStarted()) != null;
        });
        return next[0].getComponent().getShortClassName();
    }

    static void showGuide(int versionCode) {
        // Stores the version code under showGuide in the appInfo preferences; commit writes it
        // before the next launch reads it.
        app().getSharedPreferences("appInfo", 0).edit().putInt("showGuide", versionCode).commit();
    }

    @Test
    public void newerVersionOnTheServerOpensTheUpdateDialog() {
        synchronized (server.store) {
            // Edited under the store's lock; raising versionCode to 2 makes the server offer an
            // update.
            server.store.table("update").get(0).addProperty("versionCode", 2);
        }
        open(LoadingActivity.class);
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dialog).getTitle().toString().startsWith("发现新版本"));
        // Declining the update lets the splash go on to the guide, and the application keeps the
        // update info it received.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(".activity.AppGuideActivity", afterSplash());
        assertEquals(2, ((MainApplication) app()).getUpdateModel().getVersionCode());
    }

    @Test
    public void routesByShowGuideAndTheSavedToken() {
        assertEquals(".activity.AppGuideActivity", startUp());
        // A stored 0 still leads to the guide; a stored 1 leads to login because no account is
        // saved yet.
        showGuide(0);
        assertEquals(".activity.AppGuideActivity", startUp());
        showGuide(1);
        assertEquals(".activity.LoginActivity", startUp());
        // cold start of a doctor still signed in: the application starts the push service
        loginAs("d1", "td1");
        MainApplication.serviceRun = false;
        app().onCreate();
        assertEquals(PushService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
        assertEquals(".activity.MainActivity", startUp());
    }
}
