/*
 * Walks the professional-information screen. The test types the hospital, picks a department
 * through a two-level list and a title from a flat list, and enters education and dissertation
 * through a shared text editor before saving. Each picker is started by the screen and opened from
 * the captured intent, and its result is handed back with returnResult, innermost screen first.
 * Other tests check that missing data stops at a toast, and that a save lost to a stopped server
 * is sent again after the server restarts.
 */
package cn.drateria.edao.doctor.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;

import cn.drateria.edao.doctor.R;
import cn.drateria.edao.doctor.ServerTestBase;
import cn.drateria.edao.doctor.application.MainApplication;
import cn.drateria.edao.doctor.fragments.UserFragmentTest;
import server.DoctorServer;
import server.Store;

public class SpecialityActivityTest extends ServerTestBase {

    /** Waits for the list to have rows and picks the one at position. */
    static void pick(ListView list, int rows, int position) {
        waitUntil(() -> list.getAdapter().getCount() == rows);
        list.performItemClick(null, position, 0);
    }

    @Test
    public void professionalInformationIsPickedSavedAndLeadsToCertification() {
        synchronized (server.store) {
            server.store.find("users", "uid", "d2").addProperty("portrait", "portrait/d2.jpg");
        }
        MainActivity main = UserFragmentTest.meTab("d2", "td2", "周敏");
        UserFragmentTest.row(main, 0).performClick();
        SpecialityActivity speciality = open(SpecialityActivity.class, nextStarted());
        type(speciality, R.id.hospital, "杭州市第二医院");

        click(speciality, R.id.department_layout);
        Intent toTop = nextStarted();
        UserRefreshListSelectActivity top = open(UserRefreshListSelectActivity.class, toTop);
        // The top-level department list has 11 rows and the second is picked. Its child list has 5
        // rows and the first is picked; the server stores that choice as "dp1-1", and the screen
        // shows it as the department name.
        pick(((PullToRefreshListView) top.findViewById(R.id.listview)).getRefreshableView(), 11, 1);
        Intent toChild = nextStarted();
        UserListSelectActivity child = open(UserListSelectActivity.class, toChild);
        pick((ListView) child.findViewById(R.id.listview), 5, 0);
        // Results go back child to parent first, then parent to the speciality screen, the reverse
        // of the order in which the screens were started.
        returnResult(top, toChild, child);
        returnResult(speciality, toTop, top);
        assertEquals("心血管内科", text(speciality, R.id.department));

        click(speciality, R.id.jobTital_layout);
        Intent toTitle = nextStarted();
        UserListSelectActivity title = open(UserListSelectActivity.class, toTitle);
        // The title list has four rows, and position 2 gives the title asserted below.
        pick((ListView) title.findViewById(R.id.listview), 4, 2);
        returnResult(speciality, toTitle, title);
        assertEquals("主治医师", text(speciality, R.id.jobTital));

        click(speciality, R.id.education_layout);
        Intent toEducation = nextStarted();
        UserMangerEditActivity education = open(UserMangerEditActivity.class, toEducation);
        assertEquals("教育背景", text(education, R.id.top_tab_title));
        type(education, R.id.addfastreplay_edit, "浙江大学医学硕士");
        click(education, R.id.top_tab_commit_btn);
        waitUntil(education::isFinishing);
        returnResult(speciality, toEducation, education);
        // Education is read from the application's in-memory user model. The speciality screen has
        // set no result of its own yet, so its result code is still RESULT_CANCELED.
        assertEquals("浙江大学医学硕士", ((MainApplication) app()).getUserInfoModel().getEducation());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(speciality).getResultCode());

        click(speciality, R.id.dissertation_layout);
        Intent toDissertation = nextStarted();
        UserMangerEditActivity dissertation = open(UserMangerEditActivity.class, toDissertation);
        type(dissertation, R.id.addfastreplay_edit, "心衰随访研究");
        click(dissertation, R.id.top_tab_commit_btn);
        waitUntil(dissertation::isFinishing);
        returnResult(speciality, toDissertation, dissertation);
        assertEquals("心衰随访研究", text(speciality, R.id.dissertation));

        // Saving goes through the server before the certification screen starts, so awaitStarted
        // waits for that screen.
        click(speciality, R.id.top_tab_commit_btn);
        Intent next = awaitStarted();
        assertEquals(AuthDoctorActivity.class.getName(), next.getComponent().getClassName());
        synchronized (server.store) {
            JsonObject info = server.store.find("doctorInfo", "doctorId", "d2");
            assertEquals("杭州市第二医院", Store.str(info, "hospital"));
            assertEquals("dp1-1", Store.str(info, "departmentsId"));
            assertEquals("主治医师", Store.str(info, "jobTitle"));
            assertEquals("浙江大学医学硕士", Store.str(info, "education"));
        }
    }

    @Test
    public void incompleteInformationIsPointedOutAndGoesNoFurther() {
        loginAs("d2", "td2");
        SpecialityActivity speciality = open(SpecialityActivity.class);
        // With nothing filled in, the check fails locally: the toast is there at once and no
        // activity is started.
        click(speciality, R.id.top_tab_commit_btn);
        assertEquals("请填写完整的专业信息", toast());
        assertEquals(null, nextStarted());
    }

    @Test
    public void aSaveLostToTheNetworkIsSentAgainOnTheNextPress() throws Exception {
        UserFragmentTest.meTab("d1", "td1", "林志远");
        // Drains every intent that login and the main screen started, so the null check after the
        // failed save sees only what the save itself starts.
        while (nextStarted() != null) {
        }
        SpecialityActivity speciality = open(SpecialityActivity.class);
        type(speciality, R.id.hospital, "杭州市第二医院");
        // With the server stopped, the save fails; the app reports it with the parse-error toast
        // and starts nothing.
        server.stop();
        click(speciality, R.id.top_tab_commit_btn);
        awaitToast("解析错误，请稍后重试");
        assertEquals(null, nextStarted());
        // A new server on the same ports, loaded from the stub data, replaces the shared field, so
        // later store reads use this instance.
        server = DoctorServer.start(3000, 3001, "stubs/server-data.json");
        click(speciality, R.id.top_tab_commit_btn);
        awaitStarted();
        synchronized (server.store) {
            assertEquals("杭州市第二医院", Store.str(server.store.find("doctorInfo", "doctorId", "d1"), "hospital"));
        }
    }
}
