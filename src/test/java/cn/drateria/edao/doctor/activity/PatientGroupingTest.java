/*
 * Puts three extra patients straight into the server store: a Chinese name, a nickname-only
 * account and a name starting with a digit. It then reads PatientManagerActivity's adapter as
 * headers and names to check the grouping order and the section lookup.
 */
package cn.drateria.edao.doctor.activity;

import static org.junit.Assert.assertEquals;

import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cn.drateria.edao.doctor.R;
import cn.drateria.edao.doctor.ServerTestBase;
import cn.drateria.edao.doctor.adapter.MyPatientAdapter;
import cn.drateria.edao.doctor.model.PatientManagerModel;

/** The patient list groups names under the first letter of their pinyin, "#" for the rest. */
public class PatientGroupingTest extends ServerTestBase {

    /**
     * Two rows are needed: a user record for the name, and a relation with status 1 linking the
     * user to d1, because a status 0 patient is left out of the list.
     */
    private void addPatient(String uid, String realName, String nickName) {
        JsonObject user = new JsonObject();
        user.addProperty("uid", uid);
        user.addProperty("role", "patient");
        user.addProperty("realName", realName);
        // With realName empty, p7 is shown by its nickName, amy.
        user.addProperty("nickName", nickName);
        server.store.table("users").add(user);
        JsonObject relation = new JsonObject();
        relation.addProperty("doctorId", "d1");
        relation.addProperty("userId", uid);
        relation.addProperty("status", 1);
        server.store.table("relations").add(relation);
    }

    @Test
    public void patientsAreSortedByPinyinUnderLetterHeaders() {
        addPatient("p6", "吴桐", "");
        addPatient("p7", "", "amy");
        addPatient("p8", "3号床", "");
        loginAs("d1", "td1");
        PatientManagerActivity screen = open(PatientManagerActivity.class);
        ListView list = ((PullToRefreshListView) screen.findViewById(R.id.mypatient_list)).getRefreshableView();
        MyPatientAdapter adapter = (MyPatientAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        // The adapter is empty until the server's list arrives.
        waitUntil(() -> adapter.getCount() > 0);

        List<String> shown = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            // Headers are plain String items and patients are models shown by getShowName.
            shown.add(item instanceof String ? (String) item : ((PatientManagerModel) item).getShowName());
        }
        // 陈静 only applied (status 0): she is not listed, so there is no "C"
        assertEquals(Arrays.asList("#", "3号床", "A", "amy", "L", "李芳", "W", "吴桐", "王小明",
                "Z", "赵丽华", "张伟"), shown);
        // 'W' maps to 6 because the W header follows #, 3号床, A, amy, L and 李芳 at indexes 0 to 5.
        assertEquals(6, adapter.getPositionForSection('W'));
        // A letter with no group returns -1.
        assertEquals(-1, adapter.getPositionForSection('C'));
    }
}
