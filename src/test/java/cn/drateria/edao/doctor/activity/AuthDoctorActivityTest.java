/*
 * Covers the certification screens. The tests check the card's approval label, the required
 * work-badge photo, the area chosen through two nested pickers whose results are handed back by
 * hand, and uploads still running or refused when commit is pressed. The expert-certificate pages
 * are checked as well. Stored paths and the area are read from a deep copy of the doctorInfo row.
 * The first test starts a PushService so the approval arrives while the app runs, and stopPush
 * destroys it after each test.
 */
package cn.drateria.edao.doctor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import cn.drateria.edao.doctor.R;
import cn.drateria.edao.doctor.ServerTestBase;
import cn.drateria.edao.doctor.db.SingleChatKeeper;
import cn.drateria.edao.doctor.fragments.UserFragmentTest;
import cn.drateria.edao.doctor.service.PushService;
import server.Store;

public class AuthDoctorActivityTest extends ServerTestBase {

    private ServiceController<PushService> push;

    /**
     * Runs after each test; only the first test assigns push, so the others skip the destroy.
     */
    @After
    public void stopPush() {
        if (push != null) {
            push.destroy();
        }
    }

    private JsonObject info(String uid) {
        synchronized (server.store) {
            // deepCopy takes a snapshot under the store's lock, so later assertions do not read a
            // row the server thread may still change.
            return server.store.find("doctorInfo", "doctorId", uid).deepCopy();
        }
    }

    private static String approval(MainActivity main) {
        return UserFragmentTest.approval(main).getText().toString();
    }

    @Test
    public void submittedCertificationIsApprovedAndTheCardTurnsCertified() throws Exception {
        synchronized (server.store) {
            // d2 gets a doctorInfo row with authentication 0, which the card shows as not
            // certified.
            JsonObject info = new JsonObject();
            info.addProperty("doctorId", "d2");
            info.addProperty("authentication", 0);
            info.addProperty("hospital", "杭州市第二医院");
            info.addProperty("departmentsId", "dp1-1");
            server.store.table("doctorInfo").add(info);
        }
        MainActivity main = UserFragmentTest.meTab("d2", "td2", "周敏");
        assertEquals("未认证", approval(main));
        push = startPush("d2");

        AuthDoctorActivity auth = open(AuthDoctorActivity.class);
        click(auth, R.id.btn);
        // With no badge photo chosen, commit is refused before anything else is checked.
        assertEquals("工作牌图片为空，请选择", toast());
        click(auth, R.id.load_pic_image_1);
        pickPhoto(auth);
        waitUntil(() -> "完成".equals(text(auth, R.id.load_pic_progress_1)));
        // top_click starts the area picker; its intent is kept so the result can be returned to
        // the auth screen later.
        click(auth, R.id.top_click);
        Intent toAreas = nextStarted();
        AreaSelectActivity areas = open(AreaSelectActivity.class, toAreas);
        SpecialityActivityTest.pick(((PullToRefreshListView) areas.findViewById(R.id.listview)).getRefreshableView(), 5, 1);
        Intent toStreets = nextStarted();
        AreaSelectDetailActivity streets = open(AreaSelectDetailActivity.class, toStreets);
        SpecialityActivityTest.pick(((PullToRefreshListView) streets.findViewById(R.id.listview)).getRefreshableView(), 4, 2);
        // Results go back innermost first: streets to areas, then areas to auth; the label then
        // joins district and street with two spaces.
        returnResult(areas, toStreets, streets);
        returnResult(auth, toAreas, areas);
        assertEquals("上城区  清波街道", text(auth, R.id.choose_address));

        click(auth, R.id.btn);
        awaitToast("提交成功,请等待审核，谢谢");
        JsonObject submitted = info("d2");
        assertTrue(Store.str(submitted, "jobImg").startsWith("doctor/d2_"));
        assertEquals("a1-2", Store.str(submitted, "areaId"));
        // Submission leaves authentication at 0; the value 2 checked below is set later by the
        // server.
        assertEquals(0, submitted.get("authentication").getAsInt());

        // The card follows the server's change to 2, and the push leaves the approval notice as an
        // unread message in the local chat store.
        waitUntil(() -> "已认证".equals(approval(main)));
        assertEquals(2, info("d2").get("authentication").getAsInt());
        SingleChatKeeper inbox = new SingleChatKeeper(app());
        waitUntil(() -> inbox.searchNotReadOnlyOne() != null);
        assertEquals("您的医生认证已通过", inbox.searchNotReadOnlyOne().getContent().getContent());
    }

    @Test
    public void aCertificateStillUploadingIsWaitedForAndSent() throws Exception {
        UserFragmentTest.meTab("d1", "td1", "林志远");
        AuthDoctorActivity auth = open(AuthDoctorActivity.class);
        click(auth, R.id.load_pic_image_2);
        pickPhoto(auth);
        // Committing while the second image still uploads is refused with a toast and the screen
        // stays open; once its progress reads 完成 the same commit goes through and fills
        // certificateImg1.
        click(auth, R.id.btn);
        assertEquals("证书图片正在上传，请稍后...", toast());
        assertFalse(auth.isFinishing());
        waitUntil(() -> "完成".equals(text(auth, R.id.load_pic_progress_2)));
        click(auth, R.id.btn);
        awaitToast("提交成功,请等待审核，谢谢");
        assertTrue(Store.str(info("d1"), "certificateImg1").startsWith("doctor/d1_"));
    }

    @Test
    public void aRefusedUploadLetsTheCommitGoOn() throws Exception {
        loginAs("d1", "td1");
        AuthExportsActivity exports = open(AuthExportsActivity.class);
        // The changed token makes the photo's upload fail; the loop resets toasts and presses
        // commit until the answer is no longer the still-uploading one, and the failed photo then
        // counts as missing.
        synchronized (server.store) {
            server.store.find("users", "uid", "d1").addProperty("token", "changed");
        }
        click(exports, R.id.image1);
        pickPhoto(exports);
        waitUntil(() -> {
            ShadowToast.reset();
            click(exports, R.id.top_tab_commit_btn);
            return toast() != null && !toast().contains("正在上传");
        });
        assertEquals("第一页图片为空，请选择", toast());
    }

    @Test
    public void expertCertificatesAreUploadedAndSaved() throws Exception {
        loginAs("d1", "td1");
        AuthExportsActivity exports = open(AuthExportsActivity.class);
        click(exports, R.id.top_tab_commit_btn);
        assertEquals("第一页图片为空，请选择", toast());
        click(exports, R.id.image1);
        pickPhoto(exports);
        click(exports, R.id.image2);
        pickPhoto(exports);
        // Commit is pressed until it is not refused as still uploading; a null toast also ends the
        // loop, and the success toast is awaited separately.
        waitUntil(() -> {
            ShadowToast.reset();
            click(exports, R.id.top_tab_commit_btn);
            return toast() == null || !toast().contains("正在上传");
        });
        awaitToast("提交成功,请等待审核，谢谢");
        JsonObject info = info("d1");
        assertTrue(Store.str(info, "certificateImg1").startsWith("doctor/d1_"));
        assertTrue(Store.str(info, "certificateImg2").startsWith("doctor/d1_"));
        // Two pages must get two distinct stored paths, both under doctor/d1_.
        assertNotEquals(Store.str(info, "certificateImg1"), Store.str(info, "certificateImg2"));
    }
}
