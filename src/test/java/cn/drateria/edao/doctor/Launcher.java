/*
 * Drives the app in Robolectric from its launcher intent. launch builds each activity whose intent
 * settle hands back and prints and saves its screen through show; when the app goes quiet,
 * actAsUser acts on the screen, and the run ends once neither leads to a new activity. settle is
 * the device's clock: it runs the main looper, starts services, feeds location fixes and reports
 * new dialogs. The screens counter and shownDialog are shared across these steps, so screens and
 * dialogs are numbered in order and a dialog is shown once.
 */
package cn.drateria.edao.doctor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import cn.drateria.edao.doctor.activity.AppGuideActivity;
import cn.drateria.edao.doctor.activity.LoginActivity;
import server.DoctorServer;

/**
 * The start command of the README (not a test: surefire's name patterns leave it out). Starts the
 * replacement server and runs the app from the manifest's launcher activity as a device would:
 * runs the main looper, builds each activity the app starts and each service, gives a location
 * fix, and prints every screen's class and visible texts, saving it as target/screens/NN-Name.png.
 * As a user it pages through the guide and taps 登录; with -Dlaunch.login=phone:password it types
 * that login on the login screen and presses the button.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Controllers of the services started so far, keyed by class name, so a later start of a
     * service reuses its instance.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * The last dialog shown, so a dialog that stays on screen is not shown again at every tick.
     */
    private Dialog shownDialog;
    private int screens;

    @Test
    public void launch() throws Exception {
        if (System.getProperty("edao.server") == null) {
            System.setProperty("edao.server", "https://127.0.0.1:3000");
        }
        DoctorServer server = DoctorServer.start(3000, 3001, System.getProperty("edao.data", "stubs/server-data.json"));
        try {
            Intent next = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            while (next != null) {
                // setup runs the activity's start-up lifecycle with the intent the app built.
                Activity screen = Robolectric.buildActivity(
                        Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
                next = settle();
                show(screen.getClass().getName(), screen.getWindow().getDecorView());
                // The user acts only when the screen started nothing by itself; a true result
                // means a click listener ran, and settle then waits for what it leads to.
                if (next == null && actAsUser(screen)) {
                    next = settle();
                }
            }
        } finally {
            // Services are destroyed and the server stopped even when a screen throws.
            for (ServiceController<? extends Service> s : services.values()) {
                s.destroy();
            }
            server.stop();
        }
    }

    /** Runs the device until the app starts an activity (returned) or stays quiet for 4 s (null). */
    private Intent settle() throws Exception {
        // Each tick advances the main looper by 50 ms of device time and sleeps 50 ms of real
        // time, so at most 80 ticks fit in the 4 s.
        long end = System.currentTimeMillis() + 4000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Intent service;
            while ((service = shadowOf(app).getNextStartedService()) != null) {
                startService(service);
            }
            // Once any service runs, every tick delivers a fresh fixed GPS fix stamped with the
            // current time.
            if (!services.isEmpty()) {
                Location fix = new Location(LocationManager.GPS_PROVIDER);
                fix.setLatitude(31.2304);
                fix.setLongitude(121.4737);
                fix.setTime(System.currentTimeMillis());
                shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
            }
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog != shownDialog && dialog.isShowing()) {
                shownDialog = dialog;
                show(dialog.getClass().getName(), dialog.getWindow().getDecorView());
            }
            Intent started = shadowOf(app).getNextStartedActivity();
            // Intents without a component point outside the app; they are logged and the wait goes
            // on.
            if (started != null && started.getComponent() != null) {
                return started;
            } else if (started != null) {
                System.out.println("[launcher] outside the app: " + started);
            }
            Thread.sleep(50);
        }
        return null;
    }

    private void startService(Intent intent) throws Exception {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> s = services.get(name);
        if (s == null) {
            // A service is built and created only on its first start; later starts only send the
            // new intent.
            s = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
            services.put(name, s);
        }
        System.out.println("[launcher] service " + name);
        // The start id is the number of distinct services started so far, not a count of starts.
        s.withIntent(intent).startCommand(0, services.size());
    }

    /** What a user does on the screens that wait for one; false when there is nothing to do. */
    private boolean actAsUser(Activity screen) throws Exception {
        if (screen instanceof AppGuideActivity) {
            ViewPager pager = (ViewPager) screen.findViewById(R.id.guidePager);
            // Jumps straight to the last guide page without animation; the result of the settle
            // after it is not used.
            pager.setCurrentItem(pager.getAdapter().getCount() - 1, false);
            settle();
            show(screen.getClass().getName() + " (last page)", screen.getWindow().getDecorView());
            // The pager's children are its page views; the one whose 登录 button is visible is
            // tapped, and performClick's result tells whether a listener ran.
            for (int i = 0; i < pager.getChildCount(); i++) {
                View login = pager.getChildAt(i).findViewById(R.id.login);
                if (login.getVisibility() == View.VISIBLE) {
                    System.out.println("[launcher] user taps 登录");
                    return login.performClick();
                }
            }
        } else if (screen instanceof LoginActivity && System.getProperty("launch.login") != null) {
            // Split at the first colon only, so the password may itself contain colons.
            String[] login = System.getProperty("launch.login").split(":", 2);
            System.out.println("[launcher] user logs in as " + login[0]);
            ((TextView) screen.findViewById(R.id.phone)).setText(login[0]);
            ((TextView) screen.findViewById(R.id.password)).setText(login[1]);
            return screen.findViewById(R.id.login).performClick();
        }
        return false;
    }

    private void show(String name, View root) throws Exception {
        screens++;
        System.out.println("== screen " + screens + ": " + name);
        printTexts(root);
        // createBitmap rejects a zero size, so a view not yet laid out still gets a 1 x 1 image.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Keeps the text after the last dot and turns spaces into underscores: the third screen,
        // named ...activity.AppGuideActivity (last page), becomes
        // 03-AppGuideActivity_(last_page).png.
        File file = new File("target/screens", String.format("%02d-%s.png", screens, name.substring(name.lastIndexOf('.') + 1).replace(' ', '_')));
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   saved " + file);
    }

    private static void printTexts(View view) {
        // A hidden view, or one with no part on screen, is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            if (text.getText().length() > 0) {
                // Newlines become spaces so each text prints on one line; an empty input field
                // prints its hint in brackets instead.
                System.out.println("   " + text.getText().toString().replace('\n', ' '));
            } else if (view instanceof EditText && text.getHint() != null) {
                System.out.println("   [" + text.getHint() + "]");
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
