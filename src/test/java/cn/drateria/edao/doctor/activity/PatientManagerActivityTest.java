/*
 * Tests PatientManagerActivity in the two modes chosen by its type extra. Type 0 opens a patient's
 * account screen, and type 1 starts a free chat session with the tapped patient. openList stores
 * the refreshable ListView in a field that adapter, rows and tapRow read, so it must run first.
 * The tests cover the letter sidebar jump, creation of the chat session, and removing a patient
 * from the account screen, whose returned result makes the list reload without that patient.
 */
package cn.drateria.edao.doctor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import cn.drateria.edao.doctor.R;
import cn.drateria.edao.doctor.ServerTestBase;
import cn.drateria.edao.doctor.model.PatientManagerModel;
import server.Store;

public class PatientManagerActivityTest extends ServerTestBase {

    /**
     * The inner ListView of the pull-to-refresh view, set by openList.
     */
    private ListView list;

    private PatientManagerActivity openList(int type) {
        loginAs("d1", "td1");
        PatientManagerActivity activity = open(PatientManagerActivity.class,
                new Intent(app(), PatientManagerActivity.class).putExtra("type", type));
        list = ((PullToRefreshListView) activity.findViewById(R.id.mypatient_list)).getRefreshableView();
        // Rows arrive from the server after the screen opens.
        waitUntil(() -> adapter().getCount() > 0);
        return activity;
    }

    private ListAdapter adapter() {
        return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
    }

    /** The list as the user sees it: letter headers and patient names. */
    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter().getCount(); i++) {
            Object item = adapter().getItem(i);
            rows.add(item instanceof String ? (String) item : ((PatientManagerModel) item).getShowName());
        }
        return rows;
    }

    private void tapRow(String name) {
        // rows() is built from the unwrapped adapter, so its indexes are the positions getView
        // expects.
        adapter().getView(rows().indexOf(name), null, list).performClick();
    }

    @Test
    @Config(qualifiers = "w320dp-h200dp")
    public void theSideBarJumpsToALettersSection() {
        // the grouping itself is checked in PatientGroupingTest
        PatientManagerActivity activity = openList(0);
        assertEquals(0, list.getFirstVisiblePosition());
        View bar = activity.findViewById(R.id.sidebar);
        // 25.5/27 of the bar's height is the middle of band 25 of 27 equal bands; on a bar 270 px
        // tall that is y = 255.
        float y = bar.getHeight() * 25.5f / 27; // "Z"
        long now = SystemClock.uptimeMillis();
        // A single ACTION_DOWN selects the letter; idling the looper runs the posted label and
        // scroll updates.
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Z", text(activity, R.id.mypatient_choose_text));
        // the Z section is on top (out of touch mode its header, not selectable, is skipped)
        assertEquals("赵丽华", rows().get(list.getFirstVisiblePosition() - list.getHeaderViewsCount()));
    }

    @Test
    public void tappingAPatientInNewChatModeOpensAFreeChat() {
        openList(1);
        tapRow("张伟");
        Intent chat = awaitStarted();
        assertEquals(ChatOnlyActivity.class.getName(), chat.getComponent().getClassName());
        // The session extra names a new chitchat session holding d1 and then p3.
        String id = chat.getStringExtra("session");
        assertEquals("chitchat", Store.str(server.store.find("sessions", "sessionid", id), "sessionType"));
        assertEquals(List.of("d1", "p3"), Store.uids(server.store.find("sessions", "sessionid", id)));
    }

    @Test
    public void aPatientsAccountListsTheFamilyAndRemovingTakesThePatientOffTheList() {
        PatientManagerActivity activity = openList(0);
        tapRow("王小明");
        Intent account = nextStarted();
        assertEquals(UserMsgActivity.class.getName(), account.getComponent().getClassName());
        UserMsgActivity user = open(UserMsgActivity.class, account);
        ListView family = (ListView) user.findViewById(R.id.listview);
        waitUntil(() -> family.getAdapter() != null);
        assertEquals(2, family.getAdapter().getCount());
        assertEquals("王小明", text(user, R.id.patient_name));

        // The commit button opens a confirmation dialog, and that dialog's commit button performs
        // the removal.
        click(user, R.id.top_tab_commit_btn);
        View commit = ShadowDialog.getLatestDialog().findViewById(R.id.addpatient_btn_commit);
        commit.performClick();
        awaitToast("删除成功!");
        // Removal sets the relation's status to -1 instead of deleting the row.
        assertEquals(-1, server.store.find("relations", "userId", "p1").get("status").getAsInt());
        assertTrue(user.isFinishing());
        // Handing the account screen's result back to the list is what makes it reload, after
        // which 王小明 and the emptied W group are gone.
        shadowOf(activity).receiveResult(account, Activity.RESULT_OK, shadowOf(user).getResultIntent());
        assertEquals(List.of("L", "李芳", "Z", "赵丽华", "张伟"), rows());
    }
}
