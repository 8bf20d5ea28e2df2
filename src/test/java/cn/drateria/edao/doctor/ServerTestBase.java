package cn.drateria.edao.doctor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import cn.drateria.edao.doctor.activity.ChatActivity;
import cn.drateria.edao.doctor.application.MainApplication;
import cn.drateria.edao.doctor.application.ParentActivity;
import cn.drateria.edao.doctor.model.DiagnoseModel;
import cn.drateria.edao.doctor.db.UserInfoKeeper;
import cn.drateria.edao.doctor.model.ChatModel;
import cn.drateria.edao.doctor.model.MessageContainerModel;
import cn.drateria.edao.doctor.model.UserAccountModel;
import cn.drateria.edao.doctor.service.PushService;
import server.DoctorServer;

/**
 * Runs each test against a fresh replacement server (HTTP 3000, push 3001, files 80) loaded from
 * stubs/server-data.json, with helpers to drive the app's own screens.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTestBase {

    protected DoctorServer server;

    @Before
    public void startServer() throws Exception {
        System.setProperty("edao.server", "https://127.0.0.1:3000");
        server = DoctorServer.start(3000, 3001, "stubs/server-data.json");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Another app installed on the device: it holds none of this app's permissions. */
    protected static Context otherApp() throws Exception {
        PackageInfo other = new PackageInfo();
        other.packageName = "com.example.other";
        other.applicationInfo = new ApplicationInfo();
        other.applicationInfo.packageName = other.packageName;
        shadowOf(app().getPackageManager()).installPackage(other);
        return app().createPackageContext(other.packageName, 0);
    }

    /** Another app broadcasts a text line of its own making to the message action. */
    protected static void broadcastForgedText(String sessionid, String send, String text) throws Exception {
        ChatModel line = new ChatModel();
        line.setType("txt");
        line.setContent(text);
        MessageContainerModel forged = new MessageContainerModel();
        forged.setSessionid(sessionid);
        forged.setSend(send);
        forged.setTime(String.valueOf(System.currentTimeMillis()));
        forged.setContent(line);
        otherApp().sendBroadcast(new Intent("receive_msg_doc").putExtra("msg", forged));
    }

    /** Saves a doctor's account as a login does (d1: token td1). */
    protected static void loginAs(String uid, String token) {
        UserAccountModel model = new UserAccountModel();
        model.setUid(uid);
        model.setToken(token);
        new UserInfoKeeper(app()).saveAccount(model);
        ((MainApplication) app()).setAccountModel(model);
    }

    /** Runs the main looper until the condition holds (server answers arrive on other threads). */
    protected static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("condition not reached in 20 s");
    }

    /**
     * Scrolls a chat list to its top and pulls down; while the older page loads, the list the
     * ListView lays out stays as it last heard of it. An answer that arrives meanwhile may send the
     * list back to its end (transcript mode), so it is scrolled up until it stays there.
     */
    protected static void pullOlderPage(PullToRefreshListView pull) throws InterruptedException {
        ListView list = pull.getRefreshableView();
        waitUntil(() -> {
            list.setSelection(0);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            list.scrollListBy(-1000);
            return list.getFirstVisiblePosition() == 0;
        });
        pull.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        pull.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 1000, 0));
        Thread.sleep(1000);
        assertEquals(list.getCount(), list.getAdapter().getCount());
    }

    /** Opens a screen as the app would and waits for the loads it starts (its wait dialog) to finish. */
    protected static <T extends Activity> T open(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        if (activity instanceof ParentActivity) {
            waitUntil(() -> !((ParentActivity) activity).spotsDialog.isShowing());
        }
        return activity;
    }

    protected static <T extends Activity> T open(Class<T> type) {
        return open(type, new Intent(app(), type));
    }

    /** The chat of a session of the data file, opened with the session alone, as NearbyPatientActivity does. */
    protected ChatActivity openChat(String sessionid) {
        DiagnoseModel model;
        synchronized (server.store) {
            model = new Gson().fromJson(server.store.find("sessions", "sessionid", sessionid), DiagnoseModel.class);
        }
        Intent intent = new Intent(app(), ChatActivity.class);
        intent.putExtra("diagnoseModel", model);
        return open(ChatActivity.class, intent);
    }

    /** The next activity the app started, or null. */
    protected static Intent nextStarted() {
        return shadowOf(app()).getNextStartedActivity();
    }

    /** Waits for the app to start an activity and returns its intent. */
    protected static Intent awaitStarted() {
        final Intent[] found = new Intent[1];
        waitUntil(() -> (found[0] = nextStarted()) != null);
        return found[0];
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    protected static void awaitToast(String text) {
        waitUntil(() -> text.equals(toast()));
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /** A request of another user's app (a patient's token), answered as {code, content}. */
    protected static String[] apiAs(String token, String path, String... params) throws Exception {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < params.length; i += 2) {
            body.append(i == 0 ? "" : "&").append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
        }
        HttpURLConnection c = (HttpURLConnection) new URL("https://127.0.0.1:3000" + path).openConnection();
        c.setRequestMethod("POST");
        c.setRequestProperty("token", token);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        c.setDoOutput(true);
        c.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
        return ParentActivity.parseJsonContent(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    /** Starts PushService and feeds it a location fix until its socket has logged in as uid. */
    protected ServiceController<PushService> startPush(String uid) {
        ServiceController<PushService> push = Robolectric.buildService(PushService.class).create().startCommand(0, 1);
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(30.25);
        fix.setLongitude(120.16);
        waitUntil(() -> {
            shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
            synchronized (server.store) {
                return server.store.find("users", "uid", uid).has("longitude");
            }
        });
        return push;
    }

    protected static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Hands the result of a finished screen to the screen that started it with that intent. */
    protected static void returnResult(Activity parent, Intent started, Activity child) {
        shadowOf(parent).receiveResult(started, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Chooses the album in the photo dialog host just showed and picks a new JPEG there. */
    protected static void pickPhoto(Activity host) throws IOException {
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent pick = nextStarted();
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        Uri photo = Uri.parse("content://media/external/images/media/" + System.nanoTime());
        shadowOf(host.getContentResolver()).registerInputStream(photo, new ByteArrayInputStream(jpeg.toByteArray()));
        shadowOf(host).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo));
    }
}
