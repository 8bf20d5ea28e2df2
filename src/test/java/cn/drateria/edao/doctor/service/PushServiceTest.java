/*
 * Runs PushService against the test server as doctor d1 and checks its connection life cycle and
 * its handling of a pushed message. connect starts the service and keeps sending a GPS position
 * until the server's users record for d1 holds that latitude, which marks the login as complete.
 * Every read of server.store here is made under a lock on it. The message test follows one
 * proficient_talk item through local storage, a notification, an app-local broadcast and the
 * delayed read report. The stop test checks that destroy removes the connection-change receiver
 * and the location listeners, and that none return after the reconnect pause.
 */
package cn.drateria.edao.doctor.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLocationManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import cn.drateria.edao.doctor.ServerTestBase;
import cn.drateria.edao.doctor.db.SingleChatKeeper;
import cn.drateria.edao.doctor.model.MessageContainerModel;
import server.Store;

public class PushServiceTest extends ServerTestBase {

    private ServiceController<PushService> service;

    @After
    public void stopService() {
        if (service != null) {
            service.destroy();
        }
    }

    /** Starts the service as d1 and gives location fixes (as the device does) until the server binds d1. */
    private void connect() {
        loginAs("d1", "td1");
        service = Robolectric.buildService(PushService.class).create().startCommand(0, 1);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(31.2304);
        fix.setLongitude(121.4737);
        // The position is sent again on every poll, because one simulated before the service
        // registers its listener reaches no one. The loop ends once the server has stored the
        // latitude.
        waitUntil(() -> {
            fix.setTime(System.currentTimeMillis());
            shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
            // Read under the store's lock, as every access to server.store in these tests is.
            synchronized (server.store) {
                return "31.2304".equals(Store.str(server.store.find("users", "uid", "d1"), "latitude"));
            }
        });
    }

    @Test
    public void connectsAndLogsInWithItsPosition() {
        connect();
        synchronized (server.store) {
            assertEquals("121.4737", Store.str(server.store.find("users", "uid", "d1"), "longitude"));
        }
    }

    @Test
    public void stoppedServiceLetsGoOfNetworkWatchLocationAndSocket() throws Exception {
        loginAs("d1", "td1");
        ServiceController<PushService> push = Robolectric.buildService(PushService.class).create().startCommand(0, 1);
        ShadowLocationManager locations = shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE));
        // connected: the server's greeting made the service ask for a position
        waitUntil(() -> !locations.getLocationUpdateListeners().isEmpty());
        // destroy must undo everything that create and start set up. The receiver list and the
        // location listeners are checked right after it, and again after the pause below.
        push.destroy();
        for (ShadowApplication.Wrapper registered : shadowOf(app()).getRegisteredReceivers()) {
            assertFalse(registered.getBroadcastReceiver() instanceof PushService.ConnectionChangeReceiver);
        }
        assertTrue(locations.getLocationUpdateListeners().isEmpty());
        // the socket closed by the stop is not opened again after the reconnect pause (10 s)
        Thread.sleep(12000);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(locations.getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void receivedMessageIsStoredNotifiedBroadcastAndReportedRead() throws Exception {
        connect();
        // another installed app listening on the action hears nothing of it
        List<Intent> overheard = new ArrayList<>();
        // Registered through a second app's context. The list must still be empty after the main
        // looper idles, so the service's broadcast stays inside this app.
        otherApp().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                overheard.add(intent);
            }
        }, new IntentFilter("receive_msg_doc"));
        JsonObject m = JsonParser.parseString("{\"type\":\"proficient_talk\",\"_id\":\"m1\",\"sessionid\":\"s1\",\"send\":\"p1\","
                + "\"time\":\"1700000000000\",\"content\":{\"type\":\"txt\",\"content\":\"医生您好\"}}").getAsJsonObject();
        synchronized (server.store) {
            // m is kept by reference. Its unread array, read later under the lock, is what the
            // server updates when the client reports the message read.
            server.push.deliver(m, Collections.singletonList("d1"));
        }
        SingleChatKeeper keeper = new SingleChatKeeper(app());
        // Polls the local chat store for session s1 until the delivered message has been written
        // there.
        waitUntil(() -> !keeper.searchBySession("s1", 1).isEmpty());
        List<MessageContainerModel> stored = keeper.searchBySession("s1", 1);
        assertEquals("m1", stored.get(0).get_id());
        assertEquals("医生您好", stored.get(0).getContent().getContent());
        waitUntil(() -> !shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().isEmpty());
        Notification n = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        assertEquals("医生您好", n.extras.getString(Notification.EXTRA_TEXT));
        waitUntil(() -> {
            for (Intent i : shadowOf(app()).getBroadcastIntents()) {
                if ("receive_msg_doc".equals(i.getAction())) {
                    return true;
                }
            }
            return false;
        });
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(overheard.isEmpty());
        // reported read three seconds after the last message
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        synchronized (server.store) {
            assertEquals(1, m.getAsJsonArray("unread").size());
        }
        waitUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            synchronized (server.store) {
                return m.getAsJsonArray("unread").size() == 0;
            }
        });
    }
}
