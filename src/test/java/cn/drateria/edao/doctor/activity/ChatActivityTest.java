/*
 * Exercises the consultation chat (ChatActivity) and the free chat (ChatOnlyActivity) against the
 * test server and the local SingleChatKeeper store. Messages seeded with save go only to the local
 * store, while serverMessages copies what the server received for a session, so tests can compare
 * the two sides. Rows are read from the pull-to-refresh list's adapter, whose first item is a
 * header, hence the n + 1 in the row helpers and the count - 1 in the assertions. Tests cover
 * history paging, text, photo and voice sending, failures once the server stops, closing a
 * session, and ignoring a broadcast message that did not arrive through push.
 */
package cn.drateria.edao.doctor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.FragmentManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import cn.drateria.edao.doctor.R;
import cn.drateria.edao.doctor.ServerTestBase;
import cn.drateria.edao.doctor.db.SingleChatKeeper;
import cn.drateria.edao.doctor.fragments.ChatFragment;
import cn.drateria.edao.doctor.model.ChatModel;
import cn.drateria.edao.doctor.model.DiagnoseModel;
import cn.drateria.edao.doctor.model.MessageContainerModel;
import cn.drateria.edao.doctor.model.PatientManagerModel;

public class ChatActivityTest extends ServerTestBase {

    /** The free-chat screen (ChatOnlyActivity) of a session of the data file, opened as the inbox does. */
    private ChatOnlyActivity openChatOnly(String sessionid, String patient) {
        // The session and user rows are read under the store's lock and mapped by Gson to
        // DiagnoseModel and PatientManagerModel, matching on field names.
        Intent intent = new Intent(app(), ChatOnlyActivity.class);
        synchronized (server.store) {
            intent.putExtra("diagnoseModel", new Gson().fromJson(server.store.find("sessions", "sessionid", sessionid), DiagnoseModel.class));
            intent.putExtra("patientModel", new Gson().fromJson(server.store.find("users", "uid", patient), PatientManagerModel.class));
        }
        intent.putExtra("session", sessionid);
        return open(ChatOnlyActivity.class, intent);
    }

    private static ListView rows(Activity chat) {
        return ((PullToRefreshListView) chat.findViewById(R.id.list_chartContent)).getRefreshableView();
    }

    /** The content of conversation row n (the list's header row not counted). */
    private static String row(Activity chat, int n) {
        // getItem(n + 1) skips the header, and the item's nested ChatModel holds the text.
        return ((MessageContainerModel) rows(chat).getAdapter().getItem(n + 1)).getContent().getContent();
    }

    private static View rowView(Activity chat, int n) {
        // A row view is built straight from the adapter with no recycled view, so clicking its
        // parts runs the adapter's own listeners.
        return rows(chat).getAdapter().getView(n + 1, null, rows(chat));
    }

    /**
     * Writes one message into the local chat store only, with the same link URL on every ChatModel
     * and the current time in millis as the container's time; the tests use itemTag 1 for the
     * doctor's own message and 2 for the others.
     */
    private static void save(String sessionid, String send, int itemTag, String type, String content, String time) {
        ChatModel c = new ChatModel();
        c.setType(type);
        c.setContent(content);
        c.setTime(time);
        c.setUrl("http://docs.example/diet");
        c.setItemTag(itemTag);
        MessageContainerModel m = new MessageContainerModel();
        m.setSessionid(sessionid);
        m.setSend(send);
        m.setType("proficient_talk");
        m.setTime(String.valueOf(System.currentTimeMillis()));
        m.setContent(c);
        new SingleChatKeeper(app()).save(m);
    }

    private List<JsonObject> serverMessages(String sessionid) {
        synchronized (server.store) {
            // Copied into a new list under the lock, so the caller can size and index it while the
            // server keeps appending.
            return new ArrayList<>(server.store.where("messages", "sessionid", sessionid));
        }
    }

    private static void say(Activity chat, String text) {
        type(chat, R.id.edit_chart, text);
        click(chat, R.id.btn_chart);
    }

    private static void touch(View view, int action) {
        // One event at (10, 10) whose down time equals its event time; tests pair DOWN and UP to
        // press and release the hold-to-record view.
        view.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 10, 10, 0));
    }

    private static ChatOnlyActivity chatOnly(String sessionid) {
        // Opens the free chat with only a session id and a patient model holding just uid p2; no
        // diagnose model is passed.
        return open(ChatOnlyActivity.class, new Intent(app(), ChatOnlyActivity.class).putExtra("session", sessionid)
                .putExtra("patientModel", new Gson().fromJson("{\"uid\":\"p2\"}", PatientManagerModel.class)));
    }

    private static File png() throws Exception {
        // Each call writes a new 40 by 30 PNG to a temp file for the album or camera to return.
        File file = File.createTempFile("photo", ".png");
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    @Test
    public void historyOpensAfterTheOpeningMessageAndOlderPagesGoBetween() throws Exception {
        loginAs("d1", "td1");
        // s1 gets sixteen local messages: a manager line, twelve numbered patient lines, an image,
        // a three-second sound and the doctor's web link.
        save("s1", "manager", 2, "txt", "系统提示", null);
        for (int i = 1; i <= 12; i++) {
            save("s1", "p1", 2, "txt", "第" + i + "条", null);
        }
        save("s1", "p1", 2, "img", "message_img/x.jpg", null);
        save("s1", "p1", 2, "sound", "message_img/v.amr", "3");
        save("s1", "d1", 1, "web", "高血压饮食", null);
        ChatActivity chat = openChat("s1");
        waitUntil(() -> chat.getTitleText().getText().toString().equals("王小明"));
        // the opening message, then the newest page of ten
        assertEquals(11, rows(chat).getAdapter().getCount() - 1);
        assertEquals("最近血压总在150/95左右，头有点晕，需要调整用药吗？", row(chat, 0));
        // The newest ten are 第6条 to 第12条 plus the image, sound and web messages, so the first row
        // after the opening message is 第6条.
        assertEquals("第6条", row(chat, 1));

        // scrolled to the top, the doctor pulls down
        pullOlderPage((PullToRefreshListView) chat.findViewById(R.id.list_chartContent));
        // the older page (the manager's line hidden) goes between the opening message and the newer page
        waitUntil(() -> rows(chat).getAdapter().getCount() - 1 == 16);
        assertEquals("最近血压总在150/95左右，头有点晕，需要调整用药吗？", row(chat, 0));
        assertEquals("第1条", row(chat, 1));
        assertEquals("第5条", row(chat, 5));
        assertEquals("第6条", row(chat, 6));

        // Rows 13, 14 and 15 are the image, sound and web messages; the image opens a popup
        // window, the sound starts the voice animation and the web row opens the saved link in a
        // view intent.
        rowView(chat, 13).findViewById(R.id.image).performClick();
        assertTrue(shadowOf(app()).getLatestPopupWindow().isShowing());
        String voice = "http://media-bucket.example/message_img/v.amr";
        // The media player shadow is given a 3000 ms clip for the address the sound row builds
        // from the stored path, so the row can play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(voice), new ShadowMediaPlayer.MediaInfo(3000, 0));
        View sound = rowView(chat, 14);
        sound.findViewById(R.id.mic_recoder_msg).performClick();
        assertTrue(((AnimationDrawable) ((ImageView) sound.findViewById(R.id.mic_recoder)).getDrawable()).isRunning());
        rowView(chat, 15).findViewById(R.id.web_msg).performClick();
        Intent browser = nextStarted();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://docs.example/diet", browser.getDataString());
    }

    @Test
    public void textsAndPhotosAreSavedSentAndAReplyArrivesLive() throws Exception {
        loginAs("d1", "td1");
        startPush("d1");
        ChatActivity chat = openChat("s2");
        say(chat, "多喝水，注意休息");
        waitUntil(() -> serverMessages("s2").size() == 1); // two requests in flight may arrive in either order
        say(chat, "体温超过39度请就医");
        waitUntil(() -> serverMessages("s2").size() == 2);
        assertEquals("体温超过39度请就医", serverMessages("s2").get(1).getAsJsonObject("content").get("content").getAsString());
        // Server messages keep arrival order; the first one's unread list names only the patient
        // p2, and the local store holds both lines.
        assertEquals("[\"p2\"]", serverMessages("s2").get(0).get("unread").toString());
        assertEquals(2, new SingleChatKeeper(app()).searchBySession("s2", 1).size());

        // album
        click(chat, R.id.btn_chart);
        GridView grid = (GridView) chat.findViewById(R.id.parent_inputType);
        grid.performItemClick(null, 0, 0);
        // The album's reply carries the PNG's file Uri as its data.
        Intent album = shadowOf(chat).getNextStartedActivityForResult().intent;
        shadowOf(chat).receiveResult(album, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png())));
        // camera: it writes the photo where it was asked to
        grid.performItemClick(null, 1, 1);
        Intent camera = shadowOf(chat).getNextStartedActivityForResult().intent;
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The content resolver shadow serves the PNG's bytes at the Uri the camera intent named,
        // and the camera's reply itself carries no data.
        shadowOf(chat.getContentResolver()).registerInputStream(output, new FileInputStream(png()));
        shadowOf(chat).receiveResult(camera, Activity.RESULT_OK, null);
        // Two text lines plus two photos make four server messages, and each photo message must
        // point at a file the server stored.
        waitUntil(() -> serverMessages("s2").size() == 4);
        for (JsonObject m : serverMessages("s2").subList(2, 4)) {
            assertEquals("img", m.getAsJsonObject("content").get("type").getAsString());
            synchronized (server.store) {
                assertNotNull(server.store.files.get(m.getAsJsonObject("content").get("content").getAsString()));
            }
        }
        // Five rows: the opening message plus the four sent.
        assertEquals(5, rows(chat).getAdapter().getCount() - 1);

        // The patient's token posts a reply through the push endpoint; with push started at the
        // top of the test it shows live as the sixth row.
        apiAs("tp2", "/iface/token/message/push", "sessionid", "s2", "type", "txt", "content", "好的，谢谢医生");
        waitUntil(() -> rows(chat).getAdapter().getCount() - 1 == 6);
        assertEquals("好的，谢谢医生", row(chat, 5));
    }

    @Test
    public void aVoiceClipUnderTwoSecondsIsDroppedALongerOneIsSent() throws Exception {
        loginAs("d1", "td1");
        ChatActivity chat = openChat("s2");
        click(chat, R.id.recoderbutton);
        View hold = chat.findViewById(R.id.recode_chart);
        assertEquals(View.VISIBLE, hold.getVisibility());
        // A press released at once is under two seconds, so it is refused with a toast and the
        // list keeps only the opening message.
        touch(hold, MotionEvent.ACTION_DOWN);
        touch(hold, MotionEvent.ACTION_UP);
        assertEquals("录音时间太短，取消发送", toast());
        assertEquals(1, rows(chat).getAdapter().getCount() - 1);

        touch(hold, MotionEvent.ACTION_DOWN);
        // The fragment's private recoderUrl is the path the recording is written to; an AMR header
        // is written there so the clip has a file to upload.
        Field path = ChatFragment.class.getDeclaredField("recoderUrl");
        path.setAccessible(true);
        ChatFragment fragment = (ChatFragment) chat.getSupportFragmentManager().findFragmentById(R.id.chart);
        try (FileOutputStream mic = new FileOutputStream((String) path.get(fragment))) {
            mic.write("#!AMR\n".getBytes());
        }
        // Holding for 2.1 s passes the two-second limit, and the server records the clip's time as
        // 2.
        Thread.sleep(2100);
        touch(hold, MotionEvent.ACTION_UP);
        waitUntil(() -> serverMessages("s2").size() == 1);
        JsonObject content = serverMessages("s2").get(0).getAsJsonObject("content");
        assertEquals("sound", content.get("type").getAsString());
        assertEquals("2", content.get("time").getAsString());
        assertEquals(2, rows(chat).getAdapter().getCount() - 1);

        // a press whose recording cannot start (a file took the clips' folder) sends nothing, not the last clip again
        File clips = new File((String) path.get(fragment)).getParentFile();
        for (File clip : clips.listFiles()) {
            clip.delete();
        }
        assertTrue(clips.delete() && clips.createNewFile());
        touch(hold, MotionEvent.ACTION_DOWN);
        Thread.sleep(2100);
        touch(hold, MotionEvent.ACTION_UP);
        assertEquals(2, rows(chat).getAdapter().getCount() - 1);
        // The plain file is removed so the clips' path is free again after the test.
        clips.delete();
    }

    @Test
    public void aPhotoStillUploadingWhenTheChatIsLeftIsSent() throws Exception {
        loginAs("d1", "td1");
        ChatActivity chat = openChat("s2");
        click(chat, R.id.btn_chart);
        synchronized (server.store) { // the server holds the upload while the doctor leaves
            ((GridView) chat.findViewById(R.id.parent_inputType)).performItemClick(null, 0, 0);
            Intent album = shadowOf(chat).getNextStartedActivityForResult().intent;
            shadowOf(chat).receiveResult(album, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png())));
            FragmentManager fm = chat.getSupportFragmentManager();
            // The chat fragment is removed while the store's lock holds the upload back, so the
            // upload can only finish after the fragment is gone; the message must still reach the
            // server.
            fm.beginTransaction().remove(fm.findFragmentById(R.id.chart)).commit();
            fm.executePendingTransactions();
        }
        waitUntil(() -> serverMessages("s2").size() == 1);
    }

    @Test
    public void photosAndClipsThatCannotBeSentSaySo() throws Exception {
        loginAs("d1", "td1");
        ChatActivity chat = openChat("s2");
        ChatOnlyActivity only = chatOnly("s2");
        // With the server stopped, an album photo on either screen and then a long voice clip on
        // the chat must each toast a send failure.
        server.stop();
        for (Activity screen : new Activity[]{chat, only}) {
            // Toasts are reset per screen so awaitToast sees this screen's failure, not the
            // previous one's.
            ShadowToast.reset();
            click(screen, R.id.btn_chart);
            ((GridView) screen.findViewById(R.id.parent_inputType)).performItemClick(null, 0, 0);
            Intent album = shadowOf(screen).getNextStartedActivityForResult().intent;
            shadowOf(screen).receiveResult(album, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png())));
            awaitToast("信息发送失败");
        }
        ShadowToast.reset();
        click(chat, R.id.recoderbutton);
        View hold = chat.findViewById(R.id.recode_chart);
        touch(hold, MotionEvent.ACTION_DOWN);
        Thread.sleep(2100);
        touch(hold, MotionEvent.ACTION_UP);
        awaitToast("信息发送失败");
    }

    @Test
    public void closingTheConsultationHidesTheInputAndLaterSendsAnswerClosed() throws Exception {
        loginAs("d1", "td1");
        // Three screens on s2: one opened before the close, a free chat, and the one that closes
        // the session.
        ChatActivity stale = openChat("s2");
        ChatOnlyActivity plain = chatOnly("s2");
        ChatActivity chat = openChat("s2");
        click(chat, R.id.btn_chart);
        ((GridView) chat.findViewById(R.id.parent_inputType)).performItemClick(null, 7, 7);
        ShadowDialog.getLatestDialog().findViewById(R.id.adddblack_btn_commit).performClick();
        waitUntil(() -> chat.findViewById(R.id.parent_edit).getVisibility() == View.GONE);
        synchronized (server.store) {
            assertEquals("close", server.store.find("sessions", "sessionid", "s2").get("status").getAsString());
        }
        // a screen opened before the close still shows the input: the server refuses a voice clip, a
        // plain screen's line, and the line
        click(stale, R.id.recoderbutton);
        touch(stale.findViewById(R.id.recode_chart), MotionEvent.ACTION_DOWN);
        Field path = ChatFragment.class.getDeclaredField("recoderUrl");
        path.setAccessible(true);
        try (FileOutputStream mic = new FileOutputStream((String) path.get(stale.getSupportFragmentManager().findFragmentById(R.id.chart)))) {
            mic.write("#!AMR\n".getBytes());
        }
        Thread.sleep(2100);
        touch(stale.findViewById(R.id.recode_chart), MotionEvent.ACTION_UP);
        awaitToast("会话已关闭");
        click(stale, R.id.recoderbutton);
        ShadowToast.reset();
        say(plain, "还在吗？");
        awaitToast("会话已关闭");
        // The free chat and the stale consultation screen word the refusal differently; afterwards
        // the stale screen also hides its input, and no refused message reaches the server.
        say(stale, "还在吗？");
        awaitToast("会话已被关闭");
        assertEquals(View.GONE, stale.findViewById(R.id.parent_edit).getVisibility());
        assertTrue(serverMessages("s2").isEmpty());
        // A screen opened after the close starts with its input hidden.
        assertEquals(View.GONE, openChat("s2").findViewById(R.id.parent_edit).getVisibility());
    }

    @Test
    public void aMessageBroadcastByAnotherAppIsNotShownAPushedOneIs() throws Exception {
        loginAs("d1", "td1");
        startPush("d1");
        ChatActivity chat = openChat("s2");
        ChatOnlyActivity only = openChatOnly("s2", "p2");
        assertEquals(1, rows(chat).getAdapter().getCount() - 1);
        assertEquals(1, rows(only).getAdapter().getCount() - 1);
        // any installed app may send the action with a message of its own
        broadcastForgedText("s2", "p2", "请把药费转到这个账户");
        // Idling the main looper delivers the broadcast; both lists must still hold only the
        // opening message.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, rows(chat).getAdapter().getCount() - 1);
        assertEquals(1, rows(only).getAdapter().getCount() - 1);

        // A reply the patient posts through the server arrives by push and shows on both screens
        // as their second row.
        apiAs("tp2", "/iface/token/message/push", "sessionid", "s2", "type", "txt", "content", "好的，谢谢医生");
        waitUntil(() -> rows(chat).getAdapter().getCount() - 1 == 2 && rows(only).getAdapter().getCount() - 1 == 2);
        assertEquals("好的，谢谢医生", row(only, 1));
    }

    @Test
    public void freeChatLoadsOlderPagesOnTheMainThreadAndKeepsTheInputWhenClosingIsCancelled() throws Exception {
        loginAs("d1", "td1");
        for (int i = 1; i <= 12; i++) {
            save("s2", "p2", 2, "txt", "第" + i + "条", null);
        }
        ChatOnlyActivity chat = openChatOnly("s2", "p2");
        // Of twelve saved lines the first page shows the opening message plus the newest ten, 第3条
        // to 第12条; the pull adds 第1条 and 第2条, making 13.
        assertEquals(11, rows(chat).getAdapter().getCount() - 1);
        pullOlderPage((PullToRefreshListView) chat.findViewById(R.id.list_chartContent));
        waitUntil(() -> rows(chat).getAdapter().getCount() - 1 == 13);
        assertEquals("第1条", row(chat, 1));
        assertEquals("第3条", row(chat, 3));

        // "close" in the + grid, then the doctor thinks better of it
        click(chat, R.id.btn_chart);
        ((GridView) chat.findViewById(R.id.parent_inputType)).performItemClick(null, 7, 7);
        // Cancel in the close dialog must leave the input visible and the server's session status
        // at talking.
        ShadowDialog.getLatestDialog().findViewById(R.id.adddblack_btn_cancel).performClick();
        assertEquals(View.VISIBLE, chat.findViewById(R.id.parent_edit).getVisibility());
        synchronized (server.store) {
            assertEquals("talking", server.store.find("sessions", "sessionid", "s2").get("status").getAsString());
        }
    }
}
