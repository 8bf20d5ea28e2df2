/*
 * Tests the message inbox, which shows one row per chat session from the local SingleChatKeeper
 * store, newest first, below a pull-to-refresh header. Patients send messages through the test
 * server with say, and the messages arrive by push once startPush runs; tests wait on the keeper's
 * unread count before opening the inbox. The helpers index the adapter one past the header, and
 * row builds a fresh view from the adapter instead of reading a laid-out child.
 */
package cn.drateria.edao.doctor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;

import java.time.Duration;

import cn.drateria.edao.doctor.R;
import cn.drateria.edao.doctor.ServerTestBase;
import cn.drateria.edao.doctor.db.SingleChatKeeper;
import cn.drateria.edao.doctor.model.ChatModel;
import cn.drateria.edao.doctor.model.DiagnoseModel;
import cn.drateria.edao.doctor.model.MessageContainerModel;

public class MessageActivityTest extends ServerTestBase {

    /**
     * Inner ListView of the pull-to-refresh widget; adapter position 0 is its header.
     */
    private static ListView rows(MessageActivity inbox) {
        return ((PullToRefreshListView) inbox.findViewById(R.id.listview)).getRefreshableView();
    }

    private static MessageContainerModel item(MessageActivity inbox, int n) {
        return (MessageContainerModel) rows(inbox).getAdapter().getItem(n + 1);
    }

    private static View row(MessageActivity inbox, int n) {
        // Asks the adapter for a new view instead of reusing a list child, so no layout is needed;
        // n = 0 maps to adapter position 1.
        return rows(inbox).getAdapter().getView(n + 1, null, rows(inbox));
    }

    private static String field(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private void say(String token, String sessionid, String text) throws Exception {
        // Posts a text message with the given patient token; the first element of the reply is the
        // result code, which must be S0000.
        assertEquals("S0000", apiAs(token, "/iface/token/message/push", "sessionid", sessionid, "type", "txt", "content", text)[0]);
    }

    @Test
    public void inboxShowsOneRowPerSessionWithNamesAndReloadsLive() throws Exception {
        loginAs("d1", "td1");
        MainActivity main = open(MainActivity.class);
        // The new-message area of the main screen opens the inbox.
        click(main, R.id.new_message_layout);
        assertEquals(MessageActivity.class.getName(), nextStarted().getComponent().getClassName());
        MessageActivity empty = open(MessageActivity.class);
        assertEquals("您还没有新消息哦", text(empty, R.id.empty_view_text));

        startPush("d1");
        // Three messages in two sessions, two of them on s1, make three unread messages but only
        // two rows.
        say("tp1", "s1", "血压150/95");
        say("tp2", "s2", "孩子退烧了");
        say("tp1", "s1", "还需要吃药吗");
        waitUntil(() -> new SingleChatKeeper(app()).searchNotReadCount() == 3);
        MessageActivity inbox = open(MessageActivity.class);
        assertEquals(2, rows(inbox).getAdapter().getCount() - 1);
        View first = row(inbox, 0);
        View second = row(inbox, 1);
        // Patient names fill in after the rows appear, hence the wait; s1 holds the latest
        // message, so it is first and shows that message with the new-message tag.
        waitUntil(() -> field(first, R.id.doctorNameText).equals("王小明") && field(second, R.id.doctorNameText).equals("李芳"));
        assertEquals("还需要吃药吗", field(first, R.id.content));
        assertEquals(View.VISIBLE, first.findViewById(R.id.new_massage_tag).getVisibility());

        // A new message on s2 while the inbox is open moves s2 to the top and pushes s1 to the
        // second row.
        say("tp2", "s2", "又烧起来了");
        waitUntil(() -> item(inbox, 0).getContent().getContent().equals("又烧起来了"));
        assertEquals("s1", item(inbox, 1).getSessionid());
    }

    @Test
    public void aRowOpensItsConversationBySessionTypeAndIsMarkedRead() throws Exception {
        loginAs("d1", "td1");
        // The doctor opens a chitchat session with p2; the second element of the reply is its
        // session id.
        String chitchat = apiAs("td1", "/iface/token/message/create", "patientId", "p2", "sessionType", "chitchat")[1];
        startPush("d1");
        say("tp1", "s1", "头晕好些了");
        say("tp2", chitchat, "林医生好");
        // Messages arrive on s1, then the chitchat session, then s4, so the rows run s4, chitchat,
        // s1.
        say("tp1", "s4", "会诊什么时候开始");
        waitUntil(() -> new SingleChatKeeper(app()).searchNotReadCount() == 3);
        MessageActivity inbox = open(MessageActivity.class);

        // performItemClick takes adapter positions, so rows 0 to 2 are positions 1 to 3; s4 opens
        // the group chat with its session passed as model.
        rows(inbox).performItemClick(row(inbox, 0), 1, 1);
        Intent group = awaitStarted();
        assertEquals(GroupChatActivity.class.getName(), group.getComponent().getClassName());
        assertEquals("s4", ((DiagnoseModel) group.getParcelableExtra("model")).getSessionid());

        // The chitchat row opens the plain chat with only the session id and no consultation
        // model.
        rows(inbox).performItemClick(row(inbox, 1), 2, 2);
        Intent chat = awaitStarted();
        assertEquals(ChatOnlyActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(chitchat, chat.getStringExtra("session"));
        assertNull(chat.getParcelableExtra("diagnoseModel"));
        assertEquals("林医生好", text(open(ChatOnlyActivity.class, chat), R.id.msg));

        View question = row(inbox, 2);
        rows(inbox).performItemClick(question, 3, 3);
        // The unread tag hides as soon as the row is tapped, before the started chat is checked.
        assertEquals(View.GONE, question.findViewById(R.id.new_massage_tag).getVisibility());
        Intent consultation = awaitStarted();
        assertEquals(ChatOnlyActivity.class.getName(), consultation.getComponent().getClassName());
        assertEquals("s1", ((DiagnoseModel) consultation.getParcelableExtra("diagnoseModel")).getSessionid());
        assertNotNull(consultation.getParcelableExtra("patientModel"));
        // Once all three rows are opened, every message is read, both in the keeper and on the
        // adapter's item.
        assertEquals(0, new SingleChatKeeper(app()).searchNotReadCount());
        assertTrue(item(inbox, 2).getContent().isRead());
        assertEquals("最近血压总在150/95左右，头有点晕，需要调整用药吗？", text(open(ChatOnlyActivity.class, consultation), R.id.msg));
    }

    @Test
    public void pullingUpAddsTheNextPageOnTheMainThread() throws Exception {
        loginAs("d1", "td1");
        SingleChatKeeper keeper = new SingleChatKeeper(app());
        // Saves twelve messages straight into the keeper, one for each session x0 to x11, without
        // the server, so the inbox pages through local data.
        for (int i = 0; i < 12; i++) {
            ChatModel c = new ChatModel();
            c.setType("txt");
            c.setContent("第" + i + "位");
            MessageContainerModel m = new MessageContainerModel();
            m.setSessionid("x" + i);
            m.setSend("p1");
            m.setType("chitchat_talk");
            m.setContent(c);
            keeper.save(m);
        }
        MessageActivity inbox = open(MessageActivity.class);
        // The first page of 10 is there as soon as the screen opens, with no wait.
        assertEquals(10, rows(inbox).getAdapter().getCount() - 1);
        // Selecting the last row, letting layout run and scrolling further brings the list to its
        // bottom before the upward swipe.
        rows(inbox).setSelection(10);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        rows(inbox).scrollListBy(1000);
        PullToRefreshListView pull = (PullToRefreshListView) inbox.findViewById(R.id.listview);
        pull.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 1000, 0));
        pull.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 0, 0));
        // while the page loads the list the ListView lays out stays as it last heard of it
        Thread.sleep(1000);
        assertEquals(rows(inbox).getCount(), rows(inbox).getAdapter().getCount());
        waitUntil(() -> rows(inbox).getAdapter().getCount() - 1 == 12);
        // The second page holds the last two rows and ends with x0, the first message saved.
        assertEquals("x0", item(inbox, 11).getSessionid());
    }
}
