/*
 * Covers the basic-profile editor. Name, avatar, sex, birthday and mail are entered and saved to
 * the server's users and doctorInfo tables, and the main card shows the change once the editor's
 * result comes back. Other tests show three things: a save refused for a stale token keeps the
 * screen open and can be sent again; name and avatar are checked before anything is sent; and the
 * two long-text editors cap their input and treat empty text as no change.
 */
package cn.drateria.edao.doctor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import cn.drateria.edao.doctor.R;
import cn.drateria.edao.doctor.ServerTestBase;
import cn.drateria.edao.doctor.application.MainApplication;
import cn.drateria.edao.doctor.fragments.UserFragmentTest;
import server.Store;

public class UserBaseManagerActivityTest extends ServerTestBase {

    /**
     * Takes a deep copy of the row under the store's lock, so assertions read a snapshot the
     * server cannot change while they run.
     */
    private JsonObject row(String table, String key, String value) {
        synchronized (server.store) {
            return server.store.find(table, key, value).deepCopy();
        }
    }

    @Test
    public void basicProfileIsSavedAndShownOnTheCard() throws Exception {
        MainActivity main = UserFragmentTest.meTab("d1", "td1", "林志远");
        click(main, R.id.topUser);
        Intent started = nextStarted();
        UserBaseManagerActivity edit = open(UserBaseManagerActivity.class, started);
        type(edit, R.id.name, "林医生");
        click(edit, R.id.icon_layout);
        pickPhoto(edit);
        click(edit, R.id.sex_layout);
        Dialog sex = ShadowDialog.getLatestDialog();
        // Choosing female is stored on the server as sex "0".
        sex.findViewById(R.id.sex_select_female).performClick();
        click(edit, R.id.birth_layout);
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months are zero-based, so month 4 is May. The screen then shows 1980年05月02日
        // and the server stores 1980-05-02.
        date.updateDate(1980, 4, 2);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> "1980年05月02日".equals(text(edit, R.id.birthday)));
        type(edit, R.id.mail, "lin@example.org");
        click(edit, R.id.top_tab_commit_btn);
        waitUntil(edit::isFinishing);

        JsonObject user = row("users", "uid", "d1");
        assertEquals("林医生", Store.str(user, "nickName"));
        assertTrue(Store.str(user, "portrait").startsWith("portrait/d1_"));
        JsonObject info = row("doctorInfo", "doctorId", "d1");
        assertEquals("0", Store.str(info, "sex"));
        assertEquals("1980-05-02", Store.str(info, "birthday"));
        assertEquals("lin@example.org", Store.str(info, "email"));
        // The card shows the new name only after the editor's result is passed back to the main
        // screen.
        returnResult(main, started, edit);
        assertEquals("林医生", text(main, R.id.doctor_name));
    }

    @Test
    public void aRefusedSaveKeepsTheScreenAndIsSentAgain() {
        // A portrait is stored beforehand, so the avatar requirement is met and the save reaches
        // the server.
        synchronized (server.store) {
            server.store.find("users", "uid", "d1").addProperty("portrait", "portrait/d1.jpg");
        }
        UserFragmentTest.meTab("d1", "td1", "林志远");
        UserBaseManagerActivity edit = open(UserBaseManagerActivity.class);
        type(edit, R.id.name, "林医生");
        synchronized (server.store) {
            // Changing the stored token makes the server reject the app's token, which brings up
            // the expired-login toast.
            server.store.find("users", "uid", "d1").addProperty("token", "changed");
        }
        click(edit, R.id.top_tab_commit_btn);
        awaitToast("登录已过期，请重新登录");
        assertFalse(edit.isFinishing());
        // The progress dialog must be closed after the refusal, or the screen could not be used
        // again.
        assertFalse(edit.spotsDialog.isShowing());
        synchronized (server.store) {
            // Restoring the token lets the second press succeed with the same input.
            server.store.find("users", "uid", "d1").addProperty("token", "td1");
        }
        click(edit, R.id.top_tab_commit_btn);
        waitUntil(edit::isFinishing);
        assertEquals("林医生", Store.str(row("users", "uid", "d1"), "nickName"));
    }

    @Test
    public void nameAndAvatarAreRequired() {
        loginAs("d2", "td2");
        UserBaseManagerActivity edit = open(UserBaseManagerActivity.class);
        // Name is checked before avatar: with neither set the name toast shows, and with only a
        // name the avatar toast shows. The server keeps the old nickname in both cases.
        click(edit, R.id.top_tab_commit_btn);
        assertEquals("姓名不能为空", toast());
        type(edit, R.id.name, "周医生");
        click(edit, R.id.top_tab_commit_btn);
        assertEquals("头像不能为空", toast());
        assertEquals("周敏", Store.str(row("users", "uid", "d2"), "nickName"));
    }

    @Test
    public void specialtyAndBioKeepTheirLengthsAndEmptyTextSavesNothing() {
        loginAs("d1", "td1");
        UserBaseManagerActivity base = open(UserBaseManagerActivity.class);
        click(base, R.id.goodAt_layout);
        Intent started = nextStarted();
        UserMangerEditActivity specialty = open(UserMangerEditActivity.class, started);
        assertEquals("我的擅长", text(specialty, R.id.top_tab_title));
        // 200 copies of one character are typed. The field keeps 140, the counter shows 140/140,
        // and exactly 140 characters are stored.
        type(specialty, R.id.addfastreplay_edit, new String(new char[200]).replace('\0', '心'));
        assertEquals("140/140", text(specialty, R.id.addfastreplay_count));
        click(specialty, R.id.top_tab_commit_btn);
        awaitToast("设置成功");
        assertTrue(specialty.isFinishing());
        String saved = Store.str(row("doctorInfo", "doctorId", "d1"), "specialize");
        assertEquals(140, saved.length());
        returnResult(base, started, specialty);
        assertEquals(saved, ((MainApplication) app()).getUserInfoModel().getSpecialize());

        click(base, R.id.msg_layout);
        UserMangerEditActivity bio = open(UserMangerEditActivity.class, nextStarted());
        assertEquals("个人简介", text(bio, R.id.top_tab_title));
        // The bio field caps 600 typed characters at 500. Clearing it and saving still finishes
        // the screen, but the stored des keeps its stub value.
        type(bio, R.id.addfastreplay_edit, new String(new char[600]).replace('\0', 'a'));
        assertEquals("500/500", text(bio, R.id.addfastreplay_count));
        type(bio, R.id.addfastreplay_edit, "");
        click(bio, R.id.top_tab_commit_btn);
        assertTrue(bio.isFinishing());
        assertEquals("从事心血管内科临床工作二十余年", Store.str(row("doctorInfo", "doctorId", "d1"), "des"));
    }
}
