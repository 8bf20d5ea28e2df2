/*
 * Tests a family member's detail screen as it is reached from the patient list. openMember opens
 * UserMsgActivity for p1 with a Gson-built PatientManagerModel, clicks a family row and opens the
 * PatientDetailActivity that the click starts. The tests check the summary fields, which record
 * sections appear and the link to the family list. They then save the two AddDiagnoseActivity
 * notes, a condition description and a diagnosis, to the server and see them reloaded on the next
 * open, and check that an empty note is refused.
 */
package cn.drateria.edao.doctor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.google.gson.Gson;

import org.junit.Test;

import cn.drateria.edao.doctor.R;
import cn.drateria.edao.doctor.ServerTestBase;
import cn.drateria.edao.doctor.model.PatientManagerModel;
import server.Store;

public class PatientDetailActivityTest extends ServerTestBase {

    /** p1's account screen, as the patient list opens it, then family member `row`'s detail. */
    private PatientDetailActivity openMember(int row) {
        loginAs("d1", "td1");
        Intent account = new Intent(app(), UserMsgActivity.class);
        // Gson accepts the lenient single-quoted JSON and fills the model the patient list passes
        // as the model extra.
        account.putExtra("model", new Gson().fromJson(
                "{uid:'p1',realName:'王小明',status:1}", PatientManagerModel.class));
        UserMsgActivity user = open(UserMsgActivity.class, account);
        ListView family = (ListView) user.findViewById(R.id.listview);
        // The family adapter is absent until the data arrives, and clicking before then would
        // reach no row.
        waitUntil(() -> family.getAdapter() != null);
        // performItemClick with a null view still fires the list's item listener for the given
        // position.
        family.performItemClick(null, row, 0);
        return open(PatientDetailActivity.class, nextStarted());
    }

    private static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void aMembersSummaryShowsOnlyRecordsItHasAndOpensTheFamilyList() {
        PatientDetailActivity detail = openMember(0);
        assertEquals("王小明", text(detail, R.id.patient_name));
        assertEquals("35岁", text(detail, R.id.patient_old));
        // Sections appear only after the records load, so the blood pressure section is the signal
        // that loading finished before the other two are checked.
        waitUntil(() -> shown(detail, R.id.patient_blood_pressure));
        // f1 has blood sugar and pressure records but no growth ones
        assertTrue(shown(detail, R.id.patient_bloodsuger) && !shown(detail, R.id.patient_grow));

        click(detail, R.id.patient_family);
        Intent intent = nextStarted();
        assertEquals("p1", intent.getStringExtra("uid"));
        FamilyListActivity families = open(FamilyListActivity.class, intent);
        ListView list = (ListView) families.findViewById(R.id.family_list);
        waitUntil(() -> list.getAdapter() != null);
        // p1 has two family members, the same two the account screen lists.
        assertEquals(2, list.getAdapter().getCount());
    }

    /** Opens the member's condition description (0) or diagnosis record (1) and waits for it to load. */
    private AddDiagnoseActivity openNote(PatientDetailActivity detail, int id, String loaded) {
        click(detail, id);
        AddDiagnoseActivity note = open(AddDiagnoseActivity.class, nextStarted());
        // Waiting for both the progress dialog to close and the expected text avoids reading the
        // field before the note is filled in; loaded is "" for a member with no note yet.
        waitUntil(() -> !note.spotsDialog.isShowing() && loaded.equals(text(note, R.id.addfastreplay_edit)));
        return note;
    }

    @Test
    public void conditionDescriptionAndDiagnosisAreSavedAndShownOnTheNextOpen() {
        // Member 1 is f2, which has no notes yet, so both notes open empty.
        PatientDetailActivity detail = openMember(1);
        AddDiagnoseActivity des = openNote(detail, R.id.patient_des, "");
        assertEquals("病情描述", text(des, R.id.top_tab_title));
        type(des, R.id.addfastreplay_edit, "发热两天，咳嗽");
        click(des, R.id.top_tab_commit_btn);
        awaitToast("发表成功");
        assertTrue(des.isFinishing());
        // Reopening from the same detail screen fetches the note again, which shows it was stored
        // on the server rather than kept in the finished screen.
        openNote(detail, R.id.patient_des, "发热两天，咳嗽");

        AddDiagnoseActivity diagnose = openNote(detail, R.id.patient_diagnose, "");
        assertEquals("诊断记录", text(diagnose, R.id.top_tab_title));
        type(diagnose, R.id.addfastreplay_edit, "急性支气管炎");
        click(diagnose, R.id.top_tab_commit_btn);
        awaitToast("发表成功");
        openNote(detail, R.id.patient_diagnose, "急性支气管炎");
        // The stored f2 note records its owning patient p1.
        assertEquals("p1", Store.str(server.store.find("patientNotes", "familyId", "f2"), "uid"));
    }

    @Test
    public void anEmptyNoteIsRefusedAndAnExistingOneKept() {
        // Member 0 is f1, which already has a description on the server.
        AddDiagnoseActivity des = openNote(openMember(0), R.id.patient_des, "高血压三年，近一个月晨起血压偏高，伴头晕");
        type(des, R.id.addfastreplay_edit, "");
        click(des, R.id.top_tab_commit_btn);
        // An empty submit only shows a toast, and the screen stays open with f1's stored
        // description unchanged.
        assertEquals("内容为空", toast());
        assertTrue(!des.isFinishing());
        assertEquals("高血压三年，近一个月晨起血压偏高，伴头晕",
                Store.str(server.store.find("patientNotes", "familyId", "f1"), "des"));
    }
}
