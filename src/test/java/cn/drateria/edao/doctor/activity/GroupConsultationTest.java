/*
 * Drives the group-consultation screens end to end against the local test server: the consultation
 * centre list and its paging, the room's header, case tab and sending of text, voice and photo
 * lines, live lines over the push service, the foreman's close flow, and notifications for ready
 * and close events. Each test logs in, opens an activity with an Intent carrying a DiagnoseModel
 * built from a session record in the server's store, acts on views, then checks the views, the
 * local chat store or the server's store. Results that arrive on other threads are polled with
 * waitUntil. Every read or change of server.store in this class holds that object's monitor.
 */
package cn.drateria.edao.doctor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Collections;
import java.util.List;

import cn.drateria.edao.doctor.R;
import cn.drateria.edao.doctor.ServerTestBase;
import cn.drateria.edao.doctor.application.MainApplication;
import cn.drateria.edao.doctor.db.SingleChatKeeper;
import cn.drateria.edao.doctor.model.BaseUserModel;
import cn.drateria.edao.doctor.model.ChatModel;
import cn.drateria.edao.doctor.model.DiagnoseModel;
import cn.drateria.edao.doctor.model.MessageContainerModel;
import cn.drateria.edao.doctor.service.PushService;
import cn.drateria.edao.doctor.view.ChatSendView;
import server.Store;

public class GroupConsultationTest extends ServerTestBase {

    /** Opens the consultation room of a session of the data file (d1's profile loaded, as home does). */
    private GroupChatActivity room(String sessionid) {
        BaseUserModel me = new BaseUserModel();
        me.setNickName("林志远");
        ((MainApplication) app()).setBaseUserModel(me);
        Intent intent = new Intent(app(), GroupChatActivity.class);
        String json;
        synchronized (server.store) {
            // The record is turned into JSON text inside the lock and parsed back with Gson, so
            // the DiagnoseModel carries the server's fields as they stand when the room opens.
            json = server.store.find("sessions", "sessionid", sessionid).toString();
        }
        intent.putExtra("model", new Gson().fromJson(json, DiagnoseModel.class));
        return open(GroupChatActivity.class, intent);
    }

    private static ListView chatList(Activity room) {
        // Adapter counts in these tests are taken from this inner ListView, not from the
        // pull-to-refresh wrapper.
        return ((PullToRefreshListView) room.findViewById(R.id.content)).getRefreshableView();
    }

    /** The server's messages of a session (the pushed records). */
    private List<JsonObject> messages(String sessionid) {
        synchronized (server.store) {
            // Callers call this again on each waitUntil poll, so every poll sees the records
            // stored by then.
            return server.store.where("messages", "sessionid", sessionid);
        }
    }

    /** Another member's request, made with that member's token. */
    private static void post(String path, String token, String form) throws Exception {
        // Writing a body with doOutput set makes HttpURLConnection send a POST; the token header
        // makes the request come from the member who owns that token, not from the logged-in
        // doctor.
        HttpURLConnection c = (HttpURLConnection) new URL("https://127.0.0.1:3000" + path).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("token", token);
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        // A status other than 200 fails here at once, rather than later as a waitUntil timeout.
        assertEquals(200, c.getResponseCode());
        // The response stream is opened and closed so the connection is finished before the test
        // goes on.
        c.getInputStream().close();
    }

    /** Starts the push service and feeds a location fix until it has logged in as uid. */
    private void connectPush(String uid) {
        // startCommand(0, 1) runs onStartCommand with no flags and start id 1.
        Robolectric.buildService(PushService.class).create().startCommand(0, 1);
        LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(39.9);
        fix.setLongitude(116.4);
        // The location is simulated again on every poll, so a listener registered after the first
        // poll still gets one; the loop ends once the server's users record for uid has a latitude
        // field.
        waitUntil(() -> {
            shadowOf(lm).simulateLocation(fix);
            synchronized (server.store) {
                return server.store.find("users", "uid", uid).has("latitude");
            }
        });
    }

    @Test
    public void consultationCentreListsPatientCardsPagesAndOpensTheRoom() {
        loginAs("d1", "td1");
        MainActivity main = open(MainActivity.class);
        GridView grid = (GridView) main.findViewById(R.id.parent_bottom);
        // Position 4 of the bottom grid opens the consultation centre; a null view is enough for
        // the grid's click listener.
        grid.performItemClick(null, 4, 4);
        GroupDiagnoseActivity centre = open(GroupDiagnoseActivity.class, awaitStarted());
        ListView list = ((PullToRefreshListView) centre.findViewById(R.id.listview)).getRefreshableView();
        // The adapter holds one item more than the sessions, so three sessions give a count of 4
        // and card i is read at position i + 1.
        waitUntil(() -> list.getAdapter().getCount() == 3 + 1);
        // newest first: s8 ready (f2), s4 talking (f1), s7 closed (f3)
        int[] icons = {R.mipmap.ic_wait, R.mipmap.ic_diagnoseing, R.mipmap.ic_finish};
        String[] names = {"王乐乐", "王小明", "李芳"};
        for (int i = 0; i < 3; i++) {
            View card = list.getAdapter().getView(i + 1, null, list);
            ImageView status = (ImageView) card.findViewById(R.id.status);
            // getCreatedFromResId reports which mipmap the status image was made from, one per
            // session state.
            assertEquals(icons[i], shadowOf(status.getDrawable()).getCreatedFromResId());
            TextView name = (TextView) card.findViewById(R.id.name);
            String expected = names[i];
            // The name is polled rather than asserted, because it may be set after getView
            // returns.
            waitUntil(() -> expected.equals(name.getText().toString()));
        }
        // Position 1 is the newest card, s8, and the started Intent must carry its model.
        list.performItemClick(null, 1, 1);
        assertEquals("s8", awaitStarted().<DiagnoseModel>getParcelableExtra("model").getSessionid());
        // eleven more consultations: ten on page 1, four on page 2
        synchronized (server.store) {
            JsonObject s4 = server.store.find("sessions", "sessionid", "s4");
            for (int i = 0; i < 11; i++) {
                // Each copy of s4 gets its own id and a createTime one millisecond apart: 3
                // sessions plus 11 copies make 14, which load as 10 on the first pull and 4 more
                // on the next.
                JsonObject copy = s4.deepCopy();
                copy.addProperty("sessionid", "c" + i);
                copy.addProperty("createTime", String.valueOf(1700000000000L + i));
                server.store.table("sessions").add(copy);
            }
        }
        PullToRefreshListView refresh = (PullToRefreshListView) centre.findViewById(R.id.listview);
        centre.onPullDownToRefresh(refresh);
        waitUntil(() -> list.getAdapter().getCount() == 10 + 1);
        centre.onPullUpToRefresh(refresh);
        waitUntil(() -> list.getAdapter().getCount() == 14 + 1);
        synchronized (server.store) {
            // Removing every session whose sessionType is consultation leaves the refresh with no
            // cards, so only the extra item remains (count 1) and the empty text is shown.
            server.store.table("sessions").removeIf(s -> "consultation".equals(Store.str(s, "sessionType")));
        }
        centre.onPullDownToRefresh(refresh);
        waitUntil(() -> list.getAdapter().getCount() == 1);
        assertEquals("您还没有问诊信息哦", ((TextView) centre.findViewById(R.id.empty_view_text)).getText().toString());
    }

    @Test
    public void roomCountsExpertsShowsTheCaseSendsTextVoicePhotoAndReceivesLive() throws Exception {
        loginAs("d1", "td1");
        connectPush("d1");
        GroupChatActivity room = room("s4");
        assertEquals("本次会诊共有2位专家参与", text(room, R.id.header_title));
        waitUntil(() -> text(room, R.id.header_content).equals("林志远、周敏"));
        View illness = room.findViewById(R.id.illness_des);
        View drug = room.findViewById(R.id.drug_des);
        assertEquals("病情描述", ((TextView) illness.findViewById(R.id.title)).getText().toString());
        assertEquals("高血压三年，近一个月血压控制不佳，伴头晕", ((TextView) illness.findViewById(R.id.content_text)).getText().toString());
        assertEquals("口服硝苯地平缓释片，每日一次", ((TextView) drug.findViewById(R.id.content_text)).getText().toString());
        assertEquals("2022年诊断为原发性高血压", ((TextView) room.findViewById(R.id.diagnose_des).findViewById(R.id.content_text)).getText().toString());

        type(room, R.id.edittext, "建议加用缬沙坦");
        click(room, R.id.send_parent);
        // A size of 1 after one send shows that s4 had no stored messages before this test.
        waitUntil(() -> messages("s4").size() == 1);
        JsonObject sent = messages("s4").get(0);
        assertEquals("d1", Store.str(sent, "send"));
        assertEquals("consultation_talk", Store.str(sent, "type"));
        assertEquals("建议加用缬沙坦", Store.str(sent.getAsJsonObject("content"), "content"));

        // a voice clip: a tap of 1 s or less is dropped; one held for two seconds goes through the
        // upload, then message/push with its length (Robolectric's recorder writes no file: the test does)
        click(room, R.id.recoderbutton);
        View voice = room.findViewById(R.id.recode_chart);
        // DOWN and UP at the same time 0 make a hold of 0 ms, which must not produce a message.
        voice.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        voice.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        voice.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        // recoderUrl is private, so it is read by reflection to learn the path the recorder writes
        // to.
        Field recorded = ChatSendView.class.getDeclaredField("recoderUrl");
        recorded.setAccessible(true);
        // Five bytes are written so the upload can be matched by length below.
        Files.write(Paths.get((String) recorded.get(room.findViewById(R.id.bottom_send))), new byte[]{'#', '!', 'A', 'M', 'R'});
        // Real time passes here; the hold lasts about 2.1 s and the message below carries time
        // "2".
        Thread.sleep(2100);
        voice.dispatchTouchEvent(MotionEvent.obtain(0, 2100, MotionEvent.ACTION_UP, 0, 0, 0));
        waitUntil(() -> messages("s4").size() == 2);
        JsonObject clipSent = messages("s4").get(1).getAsJsonObject("content");
        assertEquals("sound", Store.str(clipSent, "type"));
        assertEquals("2", Store.str(clipSent, "time"));
        synchronized (server.store) {
            // The uploaded file, stored under the key held in the message's content, has exactly
            // the 5 bytes written above.
            assertEquals(5, server.store.files.get(Store.str(clipSent, "content")).length);
        }
        // a press whose recording cannot start (a file took the clips' folder) sends nothing, not the last clip again
        File clips = new File((String) recorded.get(room.findViewById(R.id.bottom_send))).getParentFile();
        for (File clip : clips.listFiles()) {
            clip.delete();
        }
        // Both steps are asserted, so a failed delete cannot leave the folder in place and let the
        // check below pass without testing anything.
        assertTrue(clips.delete() && clips.createNewFile());
        int shown = chatList(room).getAdapter().getCount();
        voice.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        Thread.sleep(2100);
        voice.dispatchTouchEvent(MotionEvent.obtain(0, 2100, MotionEvent.ACTION_UP, 0, 0, 0));
        assertEquals(shown, chatList(room).getAdapter().getCount());
        // The blocking file is removed so later steps can record again.
        clips.delete();

        // a photo from the album: upload, then message/push of its key
        click(room, R.id.send_parent);
        // Item 1 of the dialog opened by send_parent starts a picker, whose Intent is answered
        // below with the Uri of a real file.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent pick = nextStarted();
        File jpeg = new File(app().getCacheDir(), "pick.jpg");
        try (OutputStream out = new FileOutputStream(jpeg)) {
            // An 8 by 8 bitmap saved as JPEG gives a decodable image for the activity to upload.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(room).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(jpeg)));
        waitUntil(() -> messages("s4").size() == 3);
        JsonObject photo = messages("s4").get(2).getAsJsonObject("content");
        assertEquals("img", Store.str(photo, "type"));
        synchronized (server.store) {
            assertTrue(server.store.files.containsKey(Store.str(photo, "content")));
        }

        // another doctor's line arrives through the push connection
        ListView list = chatList(room);
        int before = list.getAdapter().getCount();
        // a line that another installed app broadcasts to the message action is not shown
        broadcastForgedText("s4", "d2", "不用复查了");
        // Idling the main looper lets any receiver of that broadcast run before the count is
        // compared.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(before, list.getAdapter().getCount());
        // The post with d2's token reaches d1 through the push connection opened by connectPush;
        // the text is URL-encoded so the form keeps it intact.
        post("/iface/token/message/push", "td2", "sessionid=s4&type=txt&content=" + URLEncoder.encode("同意，两周后复查", "UTF-8"));
        waitUntil(() -> list.getAdapter().getCount() == before + 1);
        View row = list.getAdapter().getView(before, null, list);
        assertEquals("同意，两周后复查", ((TextView) row.findViewById(R.id.msg)).getText().toString());
        assertEquals("周敏", ((TextView) row.findViewById(R.id.doctor_name)).getText().toString());
        // Page 1 of s4 in the local chat store must end with the pushed line, sent by d2.
        List<MessageContainerModel> stored = new SingleChatKeeper(app()).searchBySession("s4", 1);
        assertEquals("d2", stored.get(stored.size() - 1).getSend());
    }

    @Test
    public void linesAndPhotosThatCannotBeSentSaySo() throws Exception {
        loginAs("d1", "td1");
        GroupChatActivity room = room("s4");
        // With the server stopped, both the text line and the photo upload fail.
        server.stop();
        type(room, R.id.edittext, "建议加用缬沙坦");
        click(room, R.id.send_parent);
        awaitToast("信息发送失败");
        // Clearing the toast record makes the second awaitToast wait for a new toast, not match
        // the first one.
        ShadowToast.reset();
        click(room, R.id.send_parent);
        pickPhoto(room);
        awaitToast("信息发送失败");
    }

    @Test
    public void olderRoomLinesJoinTheListOnTheMainThread() throws Exception {
        loginAs("d1", "td1");
        SingleChatKeeper keeper = new SingleChatKeeper(app());
        // Twelve local lines are saved with times one millisecond apart; the room shows 10 at
        // first and the older page brings the count to 12.
        for (int i = 1; i <= 12; i++) {
            ChatModel line = new ChatModel();
            line.setType("txt");
            line.setContent("第" + i + "条");
            MessageContainerModel m = new MessageContainerModel();
            m.setSessionid("s4");
            m.setSend("d2");
            m.setType("consultation_talk");
            m.setTime(String.valueOf(1700000000000L + i));
            m.setContent(line);
            keeper.save(m);
        }
        GroupChatActivity room = room("s4");
        ListView list = chatList(room);
        // The minus 1 leaves out the one extra item the adapter holds besides the lines.
        waitUntil(() -> list.getAdapter().getCount() - 1 == 10);
        pullOlderPage((PullToRefreshListView) room.findViewById(R.id.content));
        waitUntil(() -> list.getAdapter().getCount() - 1 == 12);
    }

    @Test
    public void foremanClosesWithAResultAndTheRoomEnds() {
        loginAs("d1", "td1");
        GroupChatActivity room = room("s4");
        // In s4 d1 sees the close button with its label.
        assertEquals("关闭问诊", text(room, R.id.top_tab_commit_btn));
        click(room, R.id.top_tab_commit_btn);
        Intent close = nextStarted();
        assertEquals(AddGroupDiagnoseActivity.class.getName(), close.getComponent().getClassName());
        AddGroupDiagnoseActivity add = open(AddGroupDiagnoseActivity.class, close);
        click(add, R.id.top_tab_commit_btn);
        // An empty result is refused with a toast right away, so toast() can read it without
        // waiting.
        assertEquals("内容为空", toast());
        type(add, R.id.addfastreplay_edit, "原发性高血压2级，加用缬沙坦");
        click(add, R.id.top_tab_commit_btn);
        awaitToast("关闭成功");
        synchronized (server.store) {
            JsonObject s4 = server.store.find("sessions", "sessionid", "s4");
            assertEquals("consultation_close", Store.str(s4, "status"));
            assertEquals("原发性高血压2级，加用缬沙坦", Store.str(s4, "result"));
        }
        // The close also stored a consultation_close message as s4's first message.
        assertEquals("consultation_close", Store.str(messages("s4").get(0), "type"));
        // The room gets the close screen's result Intent as on a return from it; idling the looper
        // lets it hide the input and append the end row.
        shadowOf(room).receiveResult(close, Activity.RESULT_OK, shadowOf(add).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, room.findViewById(R.id.bottom_send).getVisibility());
        ListView list = chatList(room);
        View end = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
        assertEquals("会诊已结束", ((TextView) end.findViewById(R.id.order)).getText().toString());
        // the local end marker keeps the room closed when it opens again from the stale model
        GroupChatActivity again = room("s4");
        waitUntil(() -> again.findViewById(R.id.bottom_send).getVisibility() == View.GONE);
        assertEquals(View.GONE, again.findViewById(R.id.top_tab_commit_btn).getVisibility());
    }

    @Test
    public void readyAndClosePushLinesAreStoredAndNotified() throws Exception {
        loginAs("d1", "td1");
        connectPush("d1");
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // The ready record is handed straight to server.push for d1, with no HTTP request, while
        // the store lock is held.
        JsonObject ready = new JsonObject();
        ready.addProperty("type", "consultation_ready");
        ready.addProperty("_id", "m1");
        ready.addProperty("sessionid", "s8");
        ready.addProperty("send", "manager");
        ready.addProperty("time", "1736240400000");
        synchronized (server.store) {
            server.push.deliver(ready, Collections.singletonList("d1"));
        }
        waitUntil(() -> shadowOf(nm).getAllNotifications().size() == 1);
        assertEquals("您有新的会诊", shadowOf(nm).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TEXT));
        // d2, the foreman of s8, closes it: d1 is told
        post("/iface/token/message/consultation/close", "td2", "sessionid=s8&uuid=cp3&result=ok");
        // Two stored lines for s8, the ready notice first and the close notice second.
        waitUntil(() -> new SingleChatKeeper(app()).searchBySession("s8", 1).size() == 2);
        List<MessageContainerModel> stored = new SingleChatKeeper(app()).searchBySession("s8", 1);
        assertEquals("您有新的会诊", stored.get(0).getContent().getContent());
        assertEquals("会诊已结束", stored.get(1).getContent().getContent());
        waitUntil(() -> "会诊已结束".equals(shadowOf(nm).getNotification(1).extras.getString(Notification.EXTRA_TEXT)));
        // both reported read
        waitUntil(() -> {
            // Each poll moves the main looper forward 3 s so delayed work runs; m1's unread array
            // becoming empty shows that d1 reported it read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            synchronized (server.store) {
                return server.store.find("messages", "_id", "m1").getAsJsonArray("unread").size() == 0;
            }
        });
    }

    @Test
    public void closeButtonOnlyForTheForemanAndInputHiddenWhenClosed() throws Exception {
        loginAs("d1", "td1");
        GroupChatActivity ready = room("s8");
        // d1 is not the foreman of s8, and s8 is open, so the close button is hidden and the input
        // is shown.
        assertEquals(View.GONE, ready.findViewById(R.id.top_tab_commit_btn).getVisibility());
        assertEquals(View.VISIBLE, ready.findViewById(R.id.bottom_send).getVisibility());
        View drug = ready.findViewById(R.id.drug_des);
        assertEquals("9", ((TextView) drug.findViewById(R.id.recode_time)).getText().toString());
        assertEquals(1, ((LinearLayout) ready.findViewById(R.id.image_layout)).getChildCount());
        // the case tab's view made again while the fragment stays (as on a return from the back stack)
        FragmentManager fm = ready.getSupportFragmentManager();
        // FragmentPagerAdapter tags each page "android:switcher:<pager id>:<position>", so
        // position 1 is the case tab.
        Fragment des = fm.findFragmentByTag("android:switcher:" + R.id.viewpager + ":1");
        // Detach and attach throw away and rebuild the fragment's view while keeping the same
        // instance; the image row must then hold one image again, not zero and not two.
        fm.beginTransaction().detach(des).commit();
        fm.executePendingTransactions();
        fm.beginTransaction().attach(des).commit();
        fm.executePendingTransactions();
        assertEquals(1, ((LinearLayout) des.getView().findViewById(R.id.image_layout)).getChildCount());
        // closed meanwhile by its foreman d2: a line sent from the stale room gets the server's text
        post("/iface/token/message/consultation/close", "td2", "sessionid=s8&uuid=cp3&result=ok");
        type(ready, R.id.edittext, "还在吗");
        click(ready, R.id.send_parent);
        awaitToast("会话已关闭");
        GroupChatActivity closed = room("s7");
        assertEquals(View.GONE, closed.findViewById(R.id.top_tab_commit_btn).getVisibility());
        // s7 is already closed, so both the close button and the input are hidden.
        assertEquals(View.GONE, closed.findViewById(R.id.bottom_send).getVisibility());
    }
}
