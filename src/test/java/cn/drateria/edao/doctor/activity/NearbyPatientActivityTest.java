/*
 * Runs the nearby-questions flow against the test server. A simulated network location in
 * MyLocationActivity produces an intent for NearbyPatientActivity that carries the matching
 * DiagnoseModel list, and each test opens screens from that intent. The tests check which sessions
 * are offered and in what order, that answering a row starts ChatActivity and adds the doctor to
 * the session, and that a second doctor answering a session already taken gets a refusal. They
 * also check that the same extras drive ReservationPagerActivity.
 */
package cn.drateria.edao.doctor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import cn.drateria.edao.doctor.R;
import cn.drateria.edao.doctor.ServerTestBase;
import cn.drateria.edao.doctor.model.DiagnoseModel;
import server.Store;

public class NearbyPatientActivityTest extends ServerTestBase {

    /** MyLocationActivity gets a fix in central Beijing and opens the questions asked near it. */
    private Intent questionsNearBeijing() {
        MyLocationActivity activity = open(MyLocationActivity.class);
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(39.92);
        fix.setLongitude(116.40);
        // The location is simulated only after MyLocationActivity is open, so the screen is
        // already running when the reading arrives.
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        // Idling the main looper delivers the simulated location and runs what it posts, so the
        // label and the started intent exist before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
        // Longitude 116.40 shows as 116.4, so the label reflects the double values rather than a
        // fixed two-decimal format.
        assertEquals("39.92,116.4", text(activity, R.id.location_now));
        Intent nearby = awaitStarted();
        assertEquals(NearbyPatientActivity.class.getName(), nearby.getComponent().getClassName());
        return nearby;
    }

    /** Presses "answer" on row `row` of the nearby questions. */
    private static void answer(NearbyPatientActivity activity, int row) {
        ListView list = (ListView) activity.findViewById(R.id.nearby_questions);
        // getView with a null convertView builds a fresh row for that position, and the click goes
        // through whatever listener the adapter binds on answer_btn.
        list.getAdapter().getView(row, null, list).findViewById(R.id.answer_btn).performClick();
    }

    @Test
    public void openQuestionsNearMyFixAreListedAndAnsweringOpensTheChat() {
        loginAs("d1", "td1");
        Intent nearby = questionsNearBeijing();
        List<String> ids = new ArrayList<>();
        // The ids are read straight from the extras, so this checks the server's filtering and
        // order before any list is drawn.
        for (DiagnoseModel m : nearby.<DiagnoseModel>getParcelableArrayListExtra("models")) {
            ids.add(m.getSessionid());
        }
        // s3 and s5 wait within 10 km, newest first; s6 (Shanghai) is too far, s2 already answered
        assertEquals(List.of("s5", "s3"), ids);
        NearbyPatientActivity activity = open(NearbyPatientActivity.class, nearby);
        ListView list = (ListView) activity.findViewById(R.id.nearby_questions);
        // Row 0 is s5, the newest waiting question, so its description is the one expected here.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("最近总是口渴、夜里起夜三四次，需要去查血糖吗？",
                ((TextView) row.findViewById(R.id.problem_description)).getText().toString());

        answer(activity, 0);
        Intent chat = awaitStarted();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("s5", ((DiagnoseModel) chat.getParcelableExtra("diagnoseModel")).getSessionid());
        // Answering moves s5 to talking and appends d1 after the asking patient p4.
        assertEquals("talking", Store.str(server.store.find("sessions", "sessionid", "s5"), "status"));
        assertEquals(List.of("p4", "d1"), Store.uids(server.store.find("sessions", "sessionid", "s5")));
    }

    @Test
    public void aQuestionAnotherDoctorTookFirstIsRefused() {
        loginAs("d1", "td1");
        Intent nearby = questionsNearBeijing();
        // The same nearby intent is reused under d2's login, so row 1 is still s3, per the order
        // the first test checks.
        loginAs("d2", "td2");
        answer(open(NearbyPatientActivity.class, nearby), 1);
        // Waits for d2's answer to go through before d1 tries the same row.
        awaitStarted();
        loginAs("d1", "td1");
        answer(open(NearbyPatientActivity.class, nearby), 1);
        awaitToast("问题已被解答，谢谢！");
        // d1's refused answer starts no screen and leaves s3's members as p3 and d2.
        assertNull(nextStarted());
        assertEquals(List.of("p3", "d2"), Store.uids(server.store.find("sessions", "sessionid", "s3")));
    }

    @Test
    public void theReservationPagerOpensWithADotPerQuestion() {
        loginAs("d1", "td1");
        // setClass keeps the models extra but changes the target, so the pager receives the same
        // two questions.
        Intent pager = questionsNearBeijing().setClass(app(), ReservationPagerActivity.class);
        ReservationPagerActivity activity = open(ReservationPagerActivity.class, pager);
        // One pointer dot per question: two, for s5 and s3.
        assertEquals(2, ((ViewGroup) activity.findViewById(R.id.pager_pointer)).getChildCount());
        ViewPager pages = (ViewPager) activity.findViewById(R.id.pager_vp);
        assertEquals(View.VISIBLE, pages.getVisibility());
        View page = pages.getChildAt(0); // the pager laid out its first page
        assertEquals("最近总是口渴、夜里起夜三四次，需要去查血糖吗？",
                ((TextView) page.findViewById(R.id.nearby_content)).getText().toString());
    }
}
