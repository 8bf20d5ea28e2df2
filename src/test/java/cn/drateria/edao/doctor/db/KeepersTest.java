/*
 * Exercises the queries of the chat-message keeper and the save, read and clear of the account
 * keeper, using a Robolectric application context. setUp empties the message store before each
 * test, so counts and pages start from zero. save builds a full message with fixed sender, time
 * and type, so only session, id, text and read state vary.
 */
package cn.drateria.edao.doctor.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import cn.drateria.edao.doctor.model.ChatModel;
import cn.drateria.edao.doctor.model.MessageContainerModel;
import cn.drateria.edao.doctor.model.UserAccountModel;

/** The local message store every chat screen rests on, and the account store. */
@RunWith(RobolectricTestRunner.class)
public class KeepersTest {

    private SingleChatKeeper keeper;

    @Before
    public void setUp() {
        // A fresh keeper is made and wiped before every test.
        keeper = new SingleChatKeeper(RuntimeEnvironment.getApplication());
        keeper.clearRelation();
    }

    private void save(String session, String id, String text, boolean read) {
        MessageContainerModel model = new MessageContainerModel();
        model.setSessionid(session);
        model.set_id(id);
        model.setSend("p1");
        // Every message has the same time, so the orders checked below cannot come from time
        // values.
        model.setTime("1450000000000");
        model.setType("chat");
        ChatModel chat = new ChatModel();
        chat.setContent(text);
        chat.setType("text");
        chat.setItemTag(1);
        chat.setRead(read);
        model.setContent(chat);
        keeper.save(model);
    }

    @Test
    public void sessionPagesReadOldestToNewestTenAtATime() {
        // Thirteen messages go to s1. Page 1 holds the newest ten, text 4 to 13, oldest first;
        // page 2 holds text 1 to 3; page 3 is empty. The s2 message never appears.
        for (int i = 1; i <= 13; i++) {
            save("s1", "m" + i, "text " + i, true);
        }
        save("s2", "x", "other", true);

        List<MessageContainerModel> newest = keeper.searchBySession("s1", 1);
        assertEquals(10, newest.size());
        assertEquals("text 4", newest.get(0).getContent().getContent());
        assertEquals("text 13", newest.get(9).getContent().getContent());
        List<MessageContainerModel> older = keeper.searchBySession("s1", 2);
        assertEquals(3, older.size());
        assertEquals("text 1", older.get(0).getContent().getContent());
        assertTrue(keeper.searchBySession("s1", 3).isEmpty());
    }

    @Test
    public void unreadCountNewestUnreadAndMarkRead() {
        // On an empty store the newest-unread query returns null.
        assertNull(keeper.searchNotReadOnlyOne());
        save("s1", "a", "first", false);
        save("s2", "b", "second", false);
        save("s2", "c", "seen", true);
        // Two messages are unread across the two sessions, and the newest unread one is in s2.
        // updateRead("s2") marks only that session, leaving the one unread message in s1.
        assertEquals(2, keeper.searchNotReadCount());
        assertEquals("second", keeper.searchNotReadOnlyOne().getContent().getContent());

        keeper.updateRead("s2");
        assertEquals(1, keeper.searchNotReadCount());
        assertEquals("first", keeper.searchNotReadOnlyOne().getContent().getContent());
        assertFalse(keeper.searchBySession("s1", 1).get(0).getContent().isRead());
    }

    @Test
    public void groupBySessionGivesNewestRowPerSessionAndClearEmptiesIt() {
        save("s1", "a", "old", true);
        save("s2", "b", "two", true);
        save("s1", "c", "new", true);
        // Returns one row per session, newest first: s1's latest message leads because it was
        // saved last, then comes s2.
        List<MessageContainerModel> rows = keeper.searchGroupBySession(1);
        assertEquals(2, rows.size());
        assertEquals("new", rows.get(0).getContent().getContent());
        assertEquals("s2", rows.get(1).getSessionid());

        keeper.clearRelation();
        assertTrue(keeper.searchGroupBySession(1).isEmpty());
    }

    @Test
    public void accountIsSavedReadAndCleared() {
        Context context = RuntimeEnvironment.getApplication();
        UserInfoKeeper users = new UserInfoKeeper(context);
        UserAccountModel account = new UserAccountModel();
        account.setToken("tok");
        account.setUid("u1");
        users.saveAccount(account);
        // A second keeper instance reads the same account, so the account outlives the object that
        // saved it.
        UserAccountModel read = new UserInfoKeeper(context).readAccount();
        assertEquals("tok", read.getToken());
        assertEquals("u1", read.getUid());

        users.clear();
        // After clear the token reads as an empty string, not null.
        assertEquals("", users.readAccount().getToken());
    }
}
