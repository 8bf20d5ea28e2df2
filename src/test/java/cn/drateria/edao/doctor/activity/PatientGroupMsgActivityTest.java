/*
 * Tests sending one message to several patients at once from PatientGroupMsgActivity. openList
 * logs in, opens the screen and keeps its unwrapped adapter in a field once rows load. tick clicks
 * patients by display name through that adapter, and send opens the compose dialog, types the text
 * and confirms. The server's messages table then shows who was reached, or that nothing was sent.
 */
package cn.drateria.edao.doctor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Dialog;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import cn.drateria.edao.doctor.R;
import cn.drateria.edao.doctor.ServerTestBase;
import cn.drateria.edao.doctor.model.PatientManagerModel;

public class PatientGroupMsgActivityTest extends ServerTestBase {

    /**
     * Set by openList, which each test must call before tick or send.
     */
    private PatientGroupMsgActivity activity;
    private ListAdapter adapter;

    private void openList() {
        loginAs("d1", "td1");
        activity = open(PatientGroupMsgActivity.class);
        ListView list = ((PullToRefreshListView) activity.findViewById(R.id.mypatient_list)).getRefreshableView();
        // The pull-to-refresh list wraps the adapter with header views, so it is unwrapped to
        // index items without the header offset.
        adapter = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        waitUntil(() -> adapter.getCount() > 0);
    }

    private void tick(String name) {
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            // Letter header items are not PatientManagerModel and are skipped; every row with a
            // matching name is clicked.
            if (item instanceof PatientManagerModel && ((PatientManagerModel) item).getShowName().equals(name)) {
                adapter.getView(i, null, null).performClick();
            }
        }
    }

    /** Opens the dialog for the ticked patients, types the text and presses send. */
    private Dialog send(String text) {
        click(activity, R.id.top_tab_commit_btn);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.send_msg)).setText(text);
        dialog.findViewById(R.id.ok).performClick();
        return dialog;
    }

    @Test
    public void oneMessageReachesEveryTickedPatient() {
        openList();
        tick("李芳");
        tick("张伟");
        Dialog dialog = send("明天门诊停诊一天");
        assertEquals("李芳、张伟", ((TextView) dialog.findViewById(R.id.send_group)).getText().toString());
        awaitToast("发送成功");
        List<String> to = new ArrayList<>();
        for (JsonObject m : server.store.table("messages")) {
            // content is compared in its JSON string form, so contains finds the text inside the
            // quoted value.
            if (m.get("content").toString().contains("明天门诊停诊一天")) {
                // Each message carries its recipient as the first unread entry; the expected p2,
                // p3 order follows the table's order.
                to.add(m.getAsJsonArray("unread").get(0).getAsString());
            }
        }
        assertEquals(List.of("p2", "p3"), to);
    }

    @Test
    public void noPatientTickedOrNoTextSendsNothing() {
        openList();
        int before = server.store.table("messages").size();
        // The first send has nobody ticked and the second has a patient but empty text; neither
        // shows a toast or adds a message.
        send("复诊提醒");
        tick("王小明");
        send("");
        assertNull(toast());
        assertEquals(before, server.store.table("messages").size());
    }
}
