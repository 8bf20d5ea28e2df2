/*
 * Drives the quick-reply, published-article and follow-up-plan screens against the server store,
 * both as stand-alone lists and as pickers that a chat's "+" grid starts for result. Each test
 * seeds rows straight into the store tables (definitions, taskTypes, taskDetails). Robolectric
 * only records a started activity and does not run it, so each test opens the next screen itself
 * from the recorded intent. Results are then handed back by hand through giveBack. Row helpers
 * force a layout pass and skip header views, so that row 0 always means the first data row. Checks
 * read both the visible rows and the stored tables, and they wait wherever a write goes through
 * the server.
 */
package cn.drateria.edao.doctor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import cn.drateria.edao.doctor.R;
import cn.drateria.edao.doctor.ServerTestBase;
import cn.drateria.edao.doctor.model.DiagnoseModel;
import cn.drateria.edao.doctor.model.DocModel;
import cn.drateria.edao.doctor.model.VisitPlanTitleModel;

/** Quick replies, articles and follow-up plans: managed on their screens and sent into a chat. */
public class ChatHelpersTest extends ServerTestBase {

    /**
     * Set by chatPlus. Later steps of the same test start pickers from this chat again and deliver
     * picker results to it.
     */
    private ChatActivity chat;

    /** Opens d1's chat of session s1 and taps item n of its "+" grid; returns the screen it opens. */
    private Intent chatPlus(int n) {
        // Logs in itself, so tests that begin here seed their data without calling loginAs
        // separately.
        loginAs("d1", "td1");
        // Builds the chat's model from the stored session row s1, so the chat opens on that
        // session.
        DiagnoseModel model = new Gson().fromJson(server.store.find("sessions", "sessionid", "s1"), DiagnoseModel.class);
        chat = open(ChatActivity.class, new Intent(app(), ChatActivity.class).putExtra("diagnoseModel", model));
        ((GridView) chat.findViewById(R.id.parent_inputType)).performItemClick(null, n, n);
        // Grid positions used below: 2 opens quick replies, 3 opens articles and 4 opens follow-up
        // plans. The intent is returned unopened so the caller can open the picker with it and
        // later pass it to giveBack.
        return shadowOf(chat).getNextStartedActivityForResult().intent;
    }

    /** Hands the finished screen's result to the screen that started it. */
    private static void giveBack(Activity from, Intent request, Activity to) {
        // Checking this first makes a test fail here, and not later, when the screen did not close
        // after its commit.
        assertTrue(from.isFinishing());
        // Delivers the original request together with the finished screen's result code and data
        // to the receiving screen's onActivityResult.
        shadowOf(to).receiveResult(request, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
        // Runs any work that the result handler posted to the main looper, such as list refreshes,
        // before the test reads the screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent startedForResult(Activity a) {
        // Takes the oldest unread start-for-result off the screen's queue, so consecutive calls
        // return different requests.
        return shadowOf(a).getNextStartedActivityForResult().intent;
    }

    /** Row i (after the header row) of a list screen, laid out. */
    private static View row(Activity a, int i) {
        // Rows live in the inner ListView of the pull-to-refresh widget, and its header views come
        // first. Data row i is therefore child i plus the header count, which holds while the list
        // shows its top.
        ListView list = ((PullToRefreshListView) a.findViewById(R.id.fastreplay_list)).getRefreshableView();
        return laidOut(list).getChildAt(i + list.getHeaderViewsCount());
    }

    private static ListView laidOut(ListView list) {
        // Forces an exact 480 by 4000 pixel measure and layout so the list creates child views.
        // The tall height leaves room for the few rows these tests read, which keeps the child
        // index equal to the position.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return list;
    }

    private static int rows(Activity a) {
        ListView list = ((PullToRefreshListView) a.findViewById(R.id.fastreplay_list)).getRefreshableView();
        // Counts data rows only. For example, with one header and three items, getCount is 4 and
        // this returns 3.
        return list.getCount() - list.getHeaderViewsCount();
    }

    private static String rowText(Activity a, int i) {
        return ((TextView) row(a, i).findViewById(R.id.fastreplay_content)).getText().toString();
    }

    private static void tapRow(Activity a, int i) {
        // What a tap on the content does depends on the screen. It picks the row when started from
        // a chat, opens the link on the stand-alone article list, or opens the editor after a long
        // press.
        row(a, i).findViewById(R.id.fastreplay_content).performClick();
    }

    private static void longPressRow(Activity a, int i) {
        // A long press ticks the pressed row, and the delete counts below include that tick.
        row(a, i).findViewById(R.id.fastreplay_content).performLongClick();
    }

    private static void tickRow(Activity a, int i) {
        // Toggles the check box of data row i. The screen's commit button then deletes the ticked
        // rows.
        row(a, i).findViewById(R.id.fastreplay_check).performClick();
    }

    private static void tapHeader(Activity a) {
        ListView list = ((PullToRefreshListView) a.findViewById(R.id.fastreplay_list)).getRefreshableView();
        // The last header view is the add entry. It starts the editor for a new item, or shows the
        // link dialog on the article list.
        laidOut(list).getChildAt(list.getHeaderViewsCount() - 1).performClick();
    }

    private JsonObject definition(String type, String field, String value) {
        JsonObject d = new JsonObject();
        // Prefixing nextId gives each seeded row a distinct uuid.
        d.addProperty("uuid", "x" + server.store.nextId());
        // doctorId d1 ties the row to the doctor these tests log in as.
        d.addProperty("doctorId", "d1");
        // The type selects the list: in these tests quice rows are quick replies and doc rows are
        // articles.
        d.addProperty("type", type);
        d.addProperty(field, value);
        // Rows are appended and the screens list newest first, so the last seeded row shows as row
        // 0.
        server.store.table("definitions").add(d);
        return d;
    }

    private JsonObject article(String title, String url) {
        // An article is a doc definition with its title set. The url and img fields are added to
        // the returned object.
        JsonObject d = definition("doc", "title", title);
        d.addProperty("url", url);
        d.addProperty("img", "http://img.example/" + title + ".png");
        return d;
    }

    private List<String> stored(String table, String type, String field) {
        List<String> found = new ArrayList<>();
        for (JsonObject d : server.store.table(table)) {
            // A null type matches every row, which taskDetails needs because it has no type field.
            // Values come back in table order, so comparing with List.of also checks the order.
            if (type == null || type.equals(d.get("type").getAsString())) {
                found.add(d.get(field).getAsString());
            }
        }
        return found;
    }

    private JsonObject lastMessage() {
        List<JsonObject> messages = server.store.table("messages");
        // Each message row wraps the sent message in a content object, whose content, type, url
        // and img fields the tests check. Returns null while no message is stored.
        return messages.isEmpty() ? null : messages.get(messages.size() - 1).getAsJsonObject("content");
    }

    private void awaitMessage(String content) {
        // Only the last stored message counts, so a match means this send is the latest one.
        waitUntil(() -> lastMessage() != null && content.equals(lastMessage().get("content").getAsString()));
    }

    @Test
    public void quickReplyIsAddedThenEdited() {
        loginAs("d1", "td1");
        FastReplyActivity replies = open(FastReplyActivity.class);
        // On the quick-reply list, tapping the header starts the editor for a new reply.
        tapHeader(replies);
        Intent add = startedForResult(replies);
        AddFastReplayActivity editor = open(AddFastReplayActivity.class, add);
        type(editor, R.id.addfastreplay_edit, "请按时服药");
        click(editor, R.id.top_tab_commit_btn);
        waitUntil(editor::isFinishing);
        // The reply is already stored when the editor finishes, before the list has been given the
        // result.
        assertEquals(List.of("请按时服药"), stored("definitions", "quice", "content"));
        giveBack(editor, add, replies);
        // The list shows the new reply only after the result has been handed back.
        assertEquals("请按时服药", rowText(replies, 0));

        // The long press ticks row 0, and after it a tap opens that row in the editor instead of
        // picking it.
        longPressRow(replies, 0);
        tapRow(replies, 0);
        Intent revise = startedForResult(replies);
        editor = open(AddFastReplayActivity.class, revise);
        // When opened with an existing row, the editor shows its edit title.
        assertEquals("修改快速回复", text(editor, R.id.top_tab_title));
        type(editor, R.id.addfastreplay_edit, "请饭后服药");
        click(editor, R.id.top_tab_commit_btn);
        waitUntil(editor::isFinishing);
        // The store still holds a single reply, so editing rewrote the row and did not add a
        // second one.
        assertEquals(List.of("请饭后服药"), stored("definitions", "quice", "content"));
        giveBack(editor, revise, replies);
        assertEquals("请饭后服药", rowText(replies, 0));
    }

    @Test
    public void quickReplyTextRulesAndMultiDelete() {
        loginAs("d1", "td1");
        AddFastReplayActivity editor = open(AddFastReplayActivity.class);
        // Committing with nothing typed is refused with a toast.
        click(editor, R.id.top_tab_commit_btn);
        assertEquals("内容为空", toast());
        // 150 characters are typed but the field keeps 140, and the counter shows length over
        // limit.
        type(editor, R.id.addfastreplay_edit, "药".repeat(150));
        assertEquals(140, text(editor, R.id.addfastreplay_edit).length());
        assertEquals("140/140", text(editor, R.id.addfastreplay_count));

        // Seeded in the order 一, 二, 三, so the list shows 三, 二, 一.
        definition("quice", "content", "一");
        definition("quice", "content", "二");
        definition("quice", "content", "三");
        FastReplyActivity replies = open(FastReplyActivity.class);
        waitUntil(() -> rows(replies) == 3);
        assertEquals("三", rowText(replies, 0));
        // The long press ticks row 0 (三) and the tick box adds row 2 (一). Two rows are deleted and
        // 二 is left.
        longPressRow(replies, 0);
        tickRow(replies, 2);
        click(replies, R.id.top_tab_commit_btn);
        assertEquals("已成功删除 2 项", toast());
        // Rows leave the list at once, while the store delete is waited for below.
        assertEquals(1, rows(replies));
        assertEquals("二", rowText(replies, 0));
        waitUntil(() -> stored("definitions", "quice", "content").equals(List.of("二")));
    }

    @Test
    public void pickedQuickReplyIsSentInChat() {
        // Seeded before chatPlus logs in. The picker loads it as d1's only reply.
        definition("quice", "content", "请明早空腹复查血糖");
        Intent request = chatPlus(2);
        FastReplyActivity replies = open(FastReplyActivity.class, request);
        waitUntil(() -> rows(replies) == 1);
        // When started from the chat, a tap ends the screen with the chosen reply as its result.
        tapRow(replies, 0);
        giveBack(replies, request, chat);
        awaitMessage("请明早空腹复查血糖");
        // A quick reply goes out as a plain text message.
        assertEquals("txt", lastMessage().get("type").getAsString());
    }

    @Test
    public void publishedArticlesAreListedAndOpen() {
        loginAs("d1", "td1");
        // The second article is the newest, so it is row 0 and the first article is row 1.
        article("控盐小贴士", "http://doc.example/salt");
        article("运动与血压", "http://doc.example/sport");
        PublishedDocActivity docs = open(PublishedDocActivity.class);
        waitUntil(() -> rows(docs) == 2);
        assertEquals("运动与血压", rowText(docs, 0));
        tapRow(docs, 1);
        // Outside a chat, a tap opens the article's url with a view intent instead of returning
        // it.
        Intent browser = nextStarted();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://doc.example/salt", browser.getDataString());
    }

    @Test
    public void articleRowReusedWhileScrollingOpensItsOwnLink() {
        loginAs("d1", "td1");
        // Twenty rows in a 300-pixel list leave most positions without views. Moving through the
        // list therefore rebinds recycled row views.
        for (int i = 0; i < 20; i++) {
            article("文" + i, "http://doc.example/" + i);
        }
        PublishedDocActivity docs = open(PublishedDocActivity.class);
        waitUntil(() -> rows(docs) == 20);
        ListView list = ((PullToRefreshListView) docs.findViewById(R.id.fastreplay_list)).getRefreshableView();
        Runnable layOut = () -> {
            list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 480, 300);
        };
        layOut.run();
        list.setSelection(10); // the rows of the first jump come back for the second one
        layOut.run();
        // The last position holds 文0, the oldest article, because the list is newest first.
        list.setSelection(list.getCount() - 1);
        layOut.run();
        // The last child on screen is that final row. Its click must open the url bound for this
        // position, not the url of the row the view first showed.
        list.getChildAt(list.getChildCount() - 1).findViewById(R.id.fastreplay_content).performClick();
        assertEquals("http://doc.example/0", nextStarted().getDataString());
    }

    @Test
    public void articlePublishedFromLinkAppearsOnTop() {
        loginAs("d1", "td1");
        article("控盐小贴士", "http://doc.example/salt");
        PublishedDocActivity docs = open(PublishedDocActivity.class);
        waitUntil(() -> rows(docs) == 1);
        // On the article list, tapping the header opens a dialog that asks for a link.
        tapHeader(docs);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // An empty link is refused with a toast, and the same dialog is then used again.
        dialog.findViewById(R.id.adddoc_btn).performClick();
        assertEquals("请输入网址链接", toast());
        ((TextView) dialog.findViewById(R.id.adddoc_edit)).setText("doc.example/diet");
        dialog.findViewById(R.id.adddoc_btn).performClick();
        Intent request = startedForResult(docs);
        // The typed link is passed on exactly as entered, still without a scheme.
        assertEquals("doc.example/diet", request.getStringExtra("url"));

        PreviewDocActivity preview = open(PreviewDocActivity.class, request);
        click(preview, R.id.top_tab_commit_btn);
        assertEquals("请输入标题", toast());
        // The title goes into the view with id previewdoc_url, which is the field the commit
        // checks.
        type(preview, R.id.previewdoc_url, "糖尿病饮食");
        click(preview, R.id.top_tab_commit_btn);
        waitUntil(preview::isFinishing);
        JsonObject saved = server.store.find("definitions", "title", "糖尿病饮食");
        assertEquals("http://doc.example/diet", saved.get("url").getAsString());
        assertEquals("image", saved.get("img").getAsString());
        giveBack(preview, request, docs);
        // Handling the result closes the link dialog and puts the new article at the top of the
        // list.
        assertFalse(dialog.isShowing());
        assertEquals(2, rows(docs));
        assertEquals("糖尿病饮食", rowText(docs, 0));
    }

    @Test
    public void articleIsRenamedAndSeveralAreDeleted() {
        loginAs("d1", "td1");
        article("一", "http://doc.example/1");
        article("二", "http://doc.example/2");
        article("三", "http://doc.example/3");
        PublishedDocActivity docs = open(PublishedDocActivity.class);
        waitUntil(() -> rows(docs) == 3);
        // Rows are 三, 二, 一. The long press ticks 二 and the tap opens 二 for renaming.
        longPressRow(docs, 1);
        tapRow(docs, 1);
        Intent request = startedForResult(docs);
        ReviseDocTitleActivity revise = open(ReviseDocTitleActivity.class, request);
        click(revise, R.id.top_tab_commit_btn);
        assertEquals("内容为空", toast());
        // 40 characters are cut to the 30-character title limit.
        type(revise, R.id.addfastreplay_edit, "题".repeat(40));
        assertEquals("30/30", text(revise, R.id.addfastreplay_count));
        type(revise, R.id.addfastreplay_edit, "二改");
        click(revise, R.id.top_tab_commit_btn);
        waitUntil(revise::isFinishing);
        // The store keeps insertion order, so the renamed title stays in the middle.
        assertEquals(List.of("一", "二改", "三"), stored("definitions", "doc", "title"));
        giveBack(revise, request, docs);
        assertEquals("二改", rowText(docs, 1));

        // 二改 is still ticked from the long press, so ticking 一 makes the delete remove two rows
        // and leave 三.
        tickRow(docs, 2);
        click(docs, R.id.top_tab_commit_btn);
        assertEquals("已成功删除 2 项", toast());
        assertEquals("三", rowText(docs, 0));
        waitUntil(() -> stored("definitions", "doc", "title").equals(List.of("三")));

        // a tick that a rename clears no longer counts in the next delete
        tickRow(docs, 0);
        tapRow(docs, 0);
        request = startedForResult(docs);
        revise = open(ReviseDocTitleActivity.class, request);
        type(revise, R.id.addfastreplay_edit, "三改");
        click(revise, R.id.top_tab_commit_btn);
        waitUntil(revise::isFinishing);
        giveBack(revise, request, docs);
        // The rename cleared the earlier tick, so this tap ticks the row again and the delete
        // counts one.
        tickRow(docs, 0);
        click(docs, R.id.top_tab_commit_btn);
        assertEquals("已成功删除 1 项", toast());
    }

    @Test
    public void articleRenameTheServerRefusesIsNotReturned() {
        loginAs("d1", "td1");
        // The model is built from the seeded row, and then the table is emptied so the server has
        // no row to update.
        DocModel doc = new Gson().fromJson(article("一", "http://doc.example/1"), DocModel.class);
        server.store.table("definitions").clear(); // deleted meanwhile on another device
        ReviseDocTitleActivity revise = open(ReviseDocTitleActivity.class,
                new Intent(app(), ReviseDocTitleActivity.class).putExtra("model", doc).putExtra("pos", 0));
        type(revise, R.id.addfastreplay_edit, "一改");
        click(revise, R.id.top_tab_commit_btn);
        // The deadline bounds the wait at about one second, because the expected outcome is that
        // the screen never finishes.
        long end = System.currentTimeMillis() + 1000;
        waitUntil(() -> revise.isFinishing() || System.currentTimeMillis() > end);
        assertFalse(revise.isFinishing());
    }

    @Test
    public void articleIsSharedInChatAsWebCardButNotWithoutUrl() {
        article("控盐小贴士", "http://doc.example/salt");
        Intent request = chatPlus(3);
        // The chat marks the start with type 1. The stand-alone list opens without that extra and
        // opens links instead of returning them.
        assertEquals(1, request.getIntExtra("type", 0));
        PublishedDocActivity docs = open(PublishedDocActivity.class, request);
        waitUntil(() -> rows(docs) == 1);
        tapRow(docs, 0);
        giveBack(docs, request, chat);
        awaitMessage("控盐小贴士");
        // An article goes out as a web card that carries the title as its content, plus the
        // article's url and image.
        assertEquals("web", lastMessage().get("type").getAsString());
        assertEquals("http://doc.example/salt", lastMessage().get("url").getAsString());
        assertEquals("http://img.example/控盐小贴士.png", lastMessage().get("img").getAsString());

        // This article has an empty url. Being the newest, it becomes row 0 of the reopened list.
        article("无链接", "");
        ((GridView) chat.findViewById(R.id.parent_inputType)).performItemClick(null, 3, 3);
        request = startedForResult(chat);
        PublishedDocActivity again = open(PublishedDocActivity.class, request);
        waitUntil(() -> rows(again) == 2);
        tapRow(again, 0);
        giveBack(again, request, chat);
        // The chat refuses it with a toast, so the message count stays at the single card sent
        // above.
        assertEquals("url 为空", toast());
        assertEquals(1, server.store.table("messages").size());
    }

    private JsonObject plan(String title, String... items) {
        // The template's title is stored in its type field, which is why the taskTypes checks read
        // type.
        JsonObject t = new JsonObject();
        t.addProperty("uuid", "t" + server.store.nextId());
        t.addProperty("doctorId", "d1");
        t.addProperty("type", title);
        server.store.table("taskTypes").add(t);
        for (String item : items) {
            JsonObject d = new JsonObject();
            d.addProperty("uuid", "td" + server.store.nextId());
            // Each item points at its template through infoId, which is the template's uuid.
            d.addProperty("infoId", t.get("uuid").getAsString());
            d.addProperty("content", item);
            server.store.table("taskDetails").add(d);
        }
        return t;
    }

    @Test
    public void planTemplatesAreListedAndSeveralDeleted() {
        loginAs("d1", "td1");
        // Listed newest first as 三, 二, 一. The long press ticks 三 and the tick box adds 二.
        plan("一", "a");
        plan("二", "b");
        plan("三", "c", "d");
        VisitPlanActivity plans = open(VisitPlanActivity.class);
        waitUntil(() -> rows(plans) == 3);
        assertEquals("三", rowText(plans, 0));
        longPressRow(plans, 0);
        tickRow(plans, 1);
        click(plans, R.id.top_tab_commit_btn);
        assertEquals("已成功删除 2 项", toast());
        assertEquals("一", rowText(plans, 0));
        waitUntil(() -> stored("taskTypes", null, "type").equals(List.of("一")));
        // Only item a of template 一 is left, so the items of the deleted templates were removed as
        // well.
        assertEquals(List.of("a"), stored("taskDetails", null, "content"));
    }

    private View item(AddVisitPlanActivity editor, int i) {
        // Each child of the add_visitplan_parent container is one item row, in the order added or
        // loaded. The result is null when fewer rows exist.
        return ((ViewGroup) editor.findViewById(R.id.add_visitplan_parent)).getChildAt(i);
    }

    private static void setItem(View item, String text) {
        ((TextView) item.findViewById(R.id.add_plan_content)).setText(text);
    }

    @Test
    public void planTemplateIsCreatedThenEdited() {
        loginAs("d1", "td1");
        VisitPlanActivity plans = open(VisitPlanActivity.class);
        // On the plans list, tapping the header starts the editor for a new template.
        tapHeader(plans);
        Intent request = startedForResult(plans);
        AddVisitPlanActivity editor = open(AddVisitPlanActivity.class, request);
        type(editor, R.id.add_visitplan_title, "高血压随访");
        // Each add click appends one empty item row.
        click(editor, R.id.add_visitplan_add);
        click(editor, R.id.add_visitplan_add);
        // The item text is set directly on the row's view instead of being typed.
        setItem(item(editor, 0), "测血压");
        setItem(item(editor, 1), "门诊复诊");
        click(editor, R.id.top_tab_commit_btn);
        waitUntil(editor::isFinishing);
        assertEquals(List.of("高血压随访"), stored("taskTypes", null, "type"));
        // Items are stored in row order under the new template.
        assertEquals(List.of("测血压", "门诊复诊"), stored("taskDetails", null, "content"));
        giveBack(editor, request, plans);
        assertEquals("高血压随访", rowText(plans, 0));

        longPressRow(plans, 0);
        tapRow(plans, 0);
        request = startedForResult(plans);
        AddVisitPlanActivity edit = open(AddVisitPlanActivity.class, request);
        // An existing template's items load after the screen opens, so the test waits for the
        // second row to appear.
        waitUntil(() -> item(edit, 1) != null);
        assertEquals("高血压随访", text(edit, R.id.add_visitplan_title));
        // Deleting item 0 removes it on the server, and the former second item becomes item 0.
        item(edit, 0).findViewById(R.id.add_plan_delete).performClick();
        awaitToast("删除成功");
        setItem(item(edit, 0), "三个月后复诊");
        type(edit, R.id.add_visitplan_title, "高血压季度随访");
        click(edit, R.id.top_tab_commit_btn);
        waitUntil(edit::isFinishing);
        assertEquals(List.of("高血压季度随访"), stored("taskTypes", null, "type"));
        // Only the former second item remains, now with its new text.
        assertEquals(List.of("三个月后复诊"), stored("taskDetails", null, "content"));
        giveBack(edit, request, plans);
        assertEquals("高血压季度随访", rowText(plans, 0));
    }

    @Test
    public void planStaysOpenWhenAnItemIsNotSaved() {
        loginAs("d1", "td1");
        VisitPlanTitleModel model = new Gson().fromJson(plan("高血压随访", "测血压"), VisitPlanTitleModel.class);
        AddVisitPlanActivity edit = open(AddVisitPlanActivity.class,
                new Intent(app(), AddVisitPlanActivity.class).putExtra("model", model));
        server.store.table("taskDetails").clear(); // the item was deleted meanwhile on another device
        setItem(item(edit, 0), "每周测血压");
        click(edit, R.id.top_tab_commit_btn);
        // The progress dialog closing marks the end of the save attempt, and the screen must still
        // be open after it.
        waitUntil(() -> !edit.spotsDialog.isShowing());
        assertFalse(edit.isFinishing());
    }

    @Test
    public void planNeedsTitleAndFilledItems() {
        loginAs("d1", "td1");
        AddVisitPlanActivity editor = open(AddVisitPlanActivity.class);
        // One empty item is added so that the title check and the item check can be told apart.
        click(editor, R.id.add_visitplan_add);
        click(editor, R.id.top_tab_commit_btn);
        // The title is checked first, and a missing title stores no template.
        assertEquals("标题不能为空", toast());
        assertTrue(server.store.table("taskTypes").isEmpty());
        type(editor, R.id.add_visitplan_title, "产后随访");
        click(editor, R.id.top_tab_commit_btn);
        // With a title but an empty item, the save stops with a toast. The progress dialog closes,
        // the screen stays open and no item is stored.
        awaitToast("请完善内容");
        assertFalse(editor.spotsDialog.isShowing());
        assertTrue(server.store.table("taskDetails").isEmpty());
        assertFalse(editor.isFinishing());
        // the retry saves under the template that the first try made
        setItem(item(editor, 0), "产后42天复查");
        click(editor, R.id.top_tab_commit_btn);
        waitUntil(editor::isFinishing);
        // A single template row shows that the retry did not create a second template.
        assertEquals(List.of("产后随访"), stored("taskTypes", null, "type"));
        assertEquals(List.of("产后42天复查"), stored("taskDetails", null, "content"));
    }

    private static void pickDate(ListView list, int i, LocalDate date) {
        // Child i is taken as item i, because the laid-out list shows all its items from the top.
        laidOut(list).getChildAt(i).findViewById(R.id.visitplan_time).performClick();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from 0, so a month value of 3 (March) is set as 2.
        dialog.updateDate(date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth());
        // Confirming with the positive button fires the date listener, and idling then runs
        // whatever it posted.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void planIsSentInChatOnlyWhenEveryTickedItemHasADate() {
        // One template with three items. Items 0 and 2 get ticked, so 门诊复诊 stays unticked and is
        // left out of the message.
        plan("高血压随访", "测血压", "门诊复诊", "查血脂");
        Intent request = chatPlus(4);
        VisitPlanActivity plans = open(VisitPlanActivity.class, request);
        waitUntil(() -> rows(plans) == 1);
        // When started from the chat, tapping the template starts the item picker for result.
        tapRow(plans, 0);
        Intent select = startedForResult(plans);
        SelectVisitPlanActivity picker = open(SelectVisitPlanActivity.class, select);
        ListView list = picker.findViewById(R.id.select_plan_list);
        // Items load asynchronously, and a count of three means all of them have arrived.
        waitUntil(() -> list.getCount() == 3);
        laidOut(list).getChildAt(0).findViewById(R.id.visitplan_checkbox).performClick();
        laidOut(list).getChildAt(2).findViewById(R.id.visitplan_checkbox).performClick();
        LocalDate first = LocalDate.now().plusDays(7);
        LocalDate second = LocalDate.now().plusDays(30);
        pickDate(list, 0, first);
        // Only item 0 has a date, so the commit is refused and the picker stays open.
        click(picker, R.id.top_tab_commit_btn);
        assertFalse(picker.isFinishing());
        pickDate(list, 2, second);
        click(picker, R.id.top_tab_commit_btn);
        // Results go back in two steps: from the picker to the plans list, then from the plans
        // list to the chat.
        giveBack(picker, select, plans);
        giveBack(plans, request, chat);
        // The message is the title, then for each ticked item a CRLF, the item, two spaces and the
        // date in LocalDate's yyyy-MM-dd form.
        awaitMessage("高血压随访\r\n测血压  " + first + "\r\n查血脂  " + second);
    }
}
