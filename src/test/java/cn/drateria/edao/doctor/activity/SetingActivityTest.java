/*
 * Drives the settings screen against the test server and checks both sides of each action: the
 * local keepers on the device and the rows in the server's store. Each test logs a doctor in,
 * opens the screen and clicks one control. inboxWithOneMessage seeds one unread chat message, so
 * that clearing the cache and logging out can be shown to empty the local message store. The
 * password test goes on into the password-change screen and then a fresh login, which proves the
 * server accepted the new password.
 */
package cn.drateria.edao.doctor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.google.gson.Gson;
import com.nigel.library.util.FileUtil;

import org.junit.Test;

import java.io.File;

import cn.drateria.edao.doctor.R;
import cn.drateria.edao.doctor.ServerTestBase;
import cn.drateria.edao.doctor.db.SingleChatKeeper;
import cn.drateria.edao.doctor.db.UserInfoKeeper;
import cn.drateria.edao.doctor.fragments.UserFragmentTest;
import cn.drateria.edao.doctor.model.MessageContainerModel;
import server.Store;

public class SetingActivityTest extends ServerTestBase {

    /**
     * Builds the message from JSON with Gson, marks it unread, saves it and asserts the keeper
     * finds an unread message. The same keeper is returned so a test can later check that it has
     * become empty.
     */
    private static SingleChatKeeper inboxWithOneMessage() {
        MessageContainerModel m = new Gson().fromJson("{\"_id\":\"m1\",\"sessionid\":\"s1\",\"send\":\"p1\","
                + "\"content\":{\"type\":\"txt\",\"content\":\"医生您好\"}}", MessageContainerModel.class);
        // The unread query skips rows whose read flag is true, so the flag is forced to false here
        // for the assertion below to hold.
        m.getContent().setRead(false);
        SingleChatKeeper inbox = new SingleChatKeeper(app());
        inbox.save(m);
        assertNotNull(inbox.searchNotReadOnlyOne());
        return inbox;
    }

    @Test
    public void systemMessageSwitchIsSavedLocallyAndOnTheServer() {
        loginAs("d1", "td1");
        SetingActivity settings = open(SetingActivity.class);
        // One click turns the switch off; afterwards the local flag reads false and the server's
        // systemMessage field reads "0".
        click(settings, R.id.systemMsg);
        awaitToast("设置成功");
        assertFalse(new UserInfoKeeper(app()).readSystemMsg());
        // Reads of the server's store lock on the store object, the same monitor every test here
        // takes before touching it.
        synchronized (server.store) {
            assertEquals("0", Store.str(server.store.find("users", "uid", "d1"), "systemMessage"));
        }
    }

    @Test
    public void clearingTheCacheDeletesDownloadsAndChatHistory() throws Exception {
        loginAs("d1", "td1");
        // The voice file is planted under the app's storage root so the clear action has a
        // download to delete.
        File recording = new File(FileUtil.getPath(app()) + "/edao/voice/r1.amr");
        // File.mkdirs returns false when the directory already exists, so this assertion also
        // requires that the directory is absent when the test starts.
        assertTrue(recording.getParentFile().mkdirs() && recording.createNewFile());
        SingleChatKeeper inbox = inboxWithOneMessage();
        SetingActivity settings = open(SetingActivity.class);
        click(settings, R.id.cleaning_buffer);
        awaitToast("缓存清除成功");
        assertFalse(recording.exists());
        // The chat history is checked through the same keeper instance that saved the message.
        assertNull(inbox.searchNotReadOnlyOne());
    }

    @Test
    public void logOutClearsLocalDataAndReturnsToLogin() {
        MainActivity main = UserFragmentTest.meTab("d1", "td1", "林志远");
        SingleChatKeeper inbox = inboxWithOneMessage();
        // Row 6 of the "me" tab starts the settings screen, whose intent is then taken with
        // nextStarted.
        UserFragmentTest.row(main, 6).performClick();
        SetingActivity settings = open(SetingActivity.class, nextStarted());
        click(settings, R.id.cleaning_login);
        assertEquals(LoginActivity.class.getName(), awaitStarted().getComponent().getClassName());
        // After logout the account keeper reads back an empty token rather than null, which is
        // also what KeepersTest expects after clear.
        assertEquals("", new UserInfoKeeper(app()).readAccount().getToken());
        assertNull(inbox.searchNotReadOnlyOne());
        // Both the main screen and settings must be finishing, so no logged-in screen is left in
        // the back stack.
        assertTrue(main.isFinishing() && settings.isFinishing());
        // the app holds no copy of the doctor who left: a new start asks for a login, the next doctor sees only his own card
        LoadingActivityTest.showGuide(1);
        assertEquals(".activity.LoginActivity", LoadingActivityTest.startUp());
        MainActivity next = UserFragmentTest.meTab("d2", "td2", "周敏");
        assertEquals("周敏", text(next, R.id.doctor_name));
        assertEquals("", text(next, R.id.doctor_position));
    }

    /**
     * Fills old, new and confirm in that order, then presses save. An empty string leaves a field
     * blank, so each validation branch can be reached.
     */
    private static void change(ChangPassWordActivity screen, String old, String password, String again) {
        type(screen, R.id.old_password, old);
        type(screen, R.id.new_password, password);
        type(screen, R.id.sure_password, again);
        click(screen, R.id.save);
    }

    @Test
    public void passwordIsCheckedChangedAndTheNewOneLogsIn() {
        loginAs("d1", "td1");
        SetingActivity settings = open(SetingActivity.class);
        click(settings, R.id.password_change);
        ChangPassWordActivity screen = open(ChangPassWordActivity.class, nextStarted());
        // The four local checks are empty old, empty new, empty confirm and mismatch; their toasts
        // are read at once. An empty confirm field gives the same message as an empty new
        // password.
        change(screen, "", "654321", "654321");
        assertEquals("原始密码不能为空", toast());
        change(screen, "123456", "", "654321");
        assertEquals("新密码不能为空", toast());
        change(screen, "123456", "654321", "");
        assertEquals("新密码不能为空", toast());
        change(screen, "123456", "654321", "654322");
        assertEquals("新密码确认密码不一致", toast());
        // "000000" is not the stored password, so only the server can reject it; hence awaitToast,
        // and the screen stays open for the next try.
        change(screen, "000000", "654321", "654321");
        awaitToast("设置失败,原密码错误");
        change(screen, "123456", "654321", "654321");
        awaitToast("设置成功");
        assertTrue(screen.isFinishing());

        // Logging in with the phone number and the new password reaches MainActivity, which shows
        // the server stored the change.
        LoginActivity login = open(LoginActivity.class);
        type(login, R.id.phone, "13800000000");
        type(login, R.id.password, "654321");
        click(login, R.id.login);
        Intent main = awaitStarted();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
    }
}
