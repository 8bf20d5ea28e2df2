/*
 * Drives the doctor's income, refund, payout-account and fee screens in Robolectric against the
 * test server from ServerTestBase, then checks both the widgets and the rows the server stored.
 * Most tests log in as d1, open a screen, act through clicks, typing or synthetic touch swipes,
 * and use waitUntil to wait for the server's asynchronous replies. A screen started for a result
 * is opened from its recorded intent with openStarted and answered with giveBack, which must run
 * after that screen has finished. The list helpers re-measure the pull-to-refresh list on every
 * call, so row lookups see the current layout.
 */
package cn.drateria.edao.doctor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

import cn.drateria.edao.doctor.R;
import cn.drateria.edao.doctor.ServerTestBase;
import cn.drateria.edao.doctor.application.MainApplication;
import cn.drateria.edao.doctor.model.PayWayModel;
import cn.drateria.edao.doctor.model.UserInfoModel;
import server.ApiError;
import server.IncomeEndpoints;

/** Income and orders, refunds, payout accounts and the consultation fee. */
public class IncomeTest extends ServerTestBase {

    /**
     * Status column of d1's first page of orders, top to bottom, as the server returns it; the
     * refund-request entries sit at rows 1 and 3, which the refund test taps.
     */
    private static final String[] PAGE1 = {"待结算", "退款处理", "待结算", "退款处理", "待结算", "待结算", "已退款", "已结算", "已退款", "已结算"};

    /**
     * Returns the income screen only once the ten first-page rows and the settled total of 90.00
     * have both arrived, so later reads do not race the load.
     */
    private MyIncomeActivity openIncome() {
        loginAs("d1", "td1");
        MyIncomeActivity income = open(MyIncomeActivity.class);
        waitUntil(() -> rows(income) == 10 && text(income, R.id.totalIncome).equals("90.00"));
        return income;
    }

    /**
     * Forces a 480 by 8000 pixel layout before returning the inner ListView, because getChildAt
     * only reaches rows that are laid out; the tall height leaves room for every row the tests
     * read, including the twelfth after paging.
     */
    private static ListView list(Activity a) {
        PullToRefreshListView ptr = (PullToRefreshListView) a.findViewById(R.id.listview);
        ptr.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        ptr.layout(0, 0, 480, 8000);
        return ptr.getRefreshableView();
    }

    /**
     * Counts data rows by leaving out header views; for example, a count of 11 with one header
     * gives 10.
     */
    private static int rows(Activity a) {
        ListView list = list(a);
        return list.getCount() - list.getHeaderViewsCount();
    }

    /**
     * Shifts past the headers, since the first children of a list scrolled to the top are its
     * header views.
     */
    private static View row(Activity a, int i) {
        ListView list = list(a);
        return list.getChildAt(i + list.getHeaderViewsCount());
    }

    private static String rowText(Activity a, int i, int id) {
        return ((TextView) row(a, i).findViewById(id)).getText().toString();
    }

    /**
     * Sends one down event at fromY and one up event at toY, at x = 100, with no moves in between.
     * A fromY above toY, such as 3000 to 100, is an upward swipe that loads the next page; 100 to
     * 3000 pulls down to refresh.
     */
    private static void pull(Activity a, float fromY, float toY) {
        // Lays the list out first so that the touch lands on a measured view.
        list(a);
        View ptr = a.findViewById(R.id.listview);
        ptr.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, fromY, 0));
        ptr.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 100, toY, 0));
    }

    /**
     * Reads the numeric status the server stored for an order; the refund test expects 3 after
     * approval and 4 after refusal.
     */
    private int orderStatus(String outTradeNo) {
        return server.store.find("orders", "out_trade_no", outTradeNo).get("status").getAsInt();
    }

    /** Hands the finished screen's result to the screen that started it. */
    private static void giveBack(Activity from, ShadowActivity.IntentForResult request, Activity to) {
        // A result is handed back only after the child has called finish, as Android itself does.
        assertTrue(from.isFinishing());
        shadowOf(to).receiveResult(request.intent, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
        // Idling the main looper runs whatever the result handling posted, so the caller can
        // assert straight after.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static <T extends Activity> T openStarted(Class<T> type, ShadowActivity.IntentForResult request) {
        // Checks that the recorded intent targets the expected class, then opens the screen with
        // that same intent so it sees the extras its caller put in.
        assertEquals(type.getName(), request.intent.getComponent().getClassName());
        return open(type, request.intent);
    }

    @Test
    public void incomeShowsTheSettledTotalAndOrdersByStatePageByPage() {
        MyIncomeActivity income = openIncome();
        String[] shown = new String[10];
        for (int i = 0; i < 10; i++) {
            shown[i] = rowText(income, i, R.id.status);
            // only a refund request is tappable
            assertEquals(shown[i].equals("退款处理"), row(income, i).findViewById(R.id.statusClick).hasOnClickListeners());
        }
        assertEquals(Arrays.asList(PAGE1), Arrays.asList(shown));
        // Row 0 is the newest order; its time, patient and cost come from that row's own views.
        assertEquals("2025-01-08 15:16:52", rowText(income, 0, R.id.time));
        assertEquals("李芳", rowText(income, 0, R.id.patient));
        assertEquals("50.0元", rowText(income, 2, R.id.cost));

        // An upward swipe appends a second page of two more orders, taking the count from 10 to
        // 12; the last row, index 11, is older than row 0.
        pull(income, 3000, 100);
        waitUntil(() -> rows(income) == 12);
        assertEquals("已结算", rowText(income, 11, R.id.status));
        assertEquals("2024-12-01 09:12:30", rowText(income, 11, R.id.time));
        // Pulling down reloads from the first page and drops the second, bringing the count back
        // to 10.
        pull(income, 100, 3000);
        waitUntil(() -> rows(income) == 10);
    }

    @Test
    public void aFailedRefreshStillEnds() {
        MyIncomeActivity income = openIncome();
        // Changing the stored token makes the server reject the next request, so the pull-down
        // below gets an error reply.
        server.store.find("users", "uid", "d1").addProperty("token", "changed");
        pull(income, 100, 3000);
        // The refresh header is the list's first child, and its first child is the progress view;
        // it shows while the request runs and must hide again after the failure.
        View progress = ((ViewGroup) list(income).getChildAt(0)).getChildAt(0);
        assertEquals(View.VISIBLE, progress.getVisibility());
        waitUntil(() -> progress.getVisibility() == View.GONE);

        // a refused next page is asked for again by the next pull-up, not skipped
        server.store.find("users", "uid", "d1").addProperty("token", "td1");
        AtomicBoolean refused = new AtomicBoolean();
        // Replaces the order query with one that records the call and throws an ApiError, so the
        // pull-up reaches the server and is refused.
        server.register("/iface/token/doctor/orderquery", r -> {
            refused.set(true);
            throw new ApiError("服务器繁忙");
        });
        pull(income, 3000, 100);
        waitUntil(refused::get);
        // Waits half a second more so that the screen has handled the refusal before the real
        // handler comes back.
        long answered = System.currentTimeMillis() + 500;
        waitUntil(() -> System.currentTimeMillis() > answered);
        // Registering the real income endpoints again restores the order query; the second pull-up
        // must then fetch page two and reach 12 rows.
        new IncomeEndpoints().register(server);
        pull(income, 3000, 100);
        waitUntil(() -> rows(income) == 12);
    }

    /** Taps the status of order row i, answers the refund screen with a button; returns its request. */
    private static Intent settle(MyIncomeActivity income, int i, int button) {
        // Only refund-request rows have a click listener on the status cell, so i must point at
        // one of them.
        row(income, i).findViewById(R.id.statusClick).performClick();
        ShadowActivity.IntentForResult request = shadowOf(income).getNextStartedActivityForResult();
        // The refund screen is opened from the very intent the income screen built, carrying the
        // order it was started for.
        RefundActivity refund = openStarted(RefundActivity.class, request);
        click(refund, button);
        // The refund screen closes itself only after the server accepted the decision; the success
        // toast is checked before the result goes back.
        waitUntil(refund::isFinishing);
        assertEquals("处理成功", toast());
        giveBack(refund, request, income);
        // Returning the intent lets a test reopen the same refund request later.
        return request.intent;
    }

    @Test
    public void refundRequestsAreApprovedOrRefusedAndAHandledOneFails() {
        MyIncomeActivity income = openIncome();
        // Approval and refusal are told apart by the stored status: o202501070011 ends at 3 and
        // o202501050009 at 4, while a refused row goes back to the status that rows 0 and 2 show.
        settle(income, 1, R.id.agree);
        assertEquals("已退款", rowText(income, 1, R.id.status));
        assertEquals(3, orderStatus("o202501070011"));
        Intent refused = settle(income, 3, R.id.disagree);
        assertEquals("待结算", rowText(income, 3, R.id.status));
        assertEquals(4, orderStatus("o202501050009"));

        // the same request once more: the server has nothing left to settle
        RefundActivity refund = open(RefundActivity.class, refused);
        assertEquals("误点了付费问诊，想申请退款", text(refund, R.id.refundText));
        assertTrue(text(refund, R.id.orderCost).contains("20.0元"));
        click(refund, R.id.agree);
        awaitToast("处理失败");
        assertFalse(refund.isFinishing());
        assertEquals(4, orderStatus("o202501050009"));
    }

    @Test
    public void incomeAndFeeNeedACertifiedDoctor() {
        // d2 is refused and d1 is let through; each pass logs in anew and opens a fresh main
        // screen.
        for (String uid : new String[]{"d2", "d1"}) {
            loginAs(uid, "t" + uid);
            MainActivity main = open(MainActivity.class);
            // Captures the user info the application holds, so that the wait below can tell when
            // opening the user tab has replaced it with freshly loaded info.
            UserInfoModel before = ((MainApplication) app()).getUserInfoModel();
            main.findViewById(R.id.click_3_text).performClick();
            waitUntil(() -> ((MainApplication) app()).getUserInfoModel() != before);
            ViewGroup items = (ViewGroup) main.findViewById(R.id.scroll_layout);
            // Drains the starts recorded so far, so the checks below see only what the two item
            // clicks start.
            while (nextStarted() != null) {
            }
            // Item 2 of the user tab opens income and item 3 opens the fee setting, as the d1
            // branch shows.
            items.getChildAt(2).performClick();
            items.getChildAt(3).performClick();
            if (uid.equals("d2")) {
                assertEquals("请先进行医生认证", toast());
                assertEquals(null, nextStarted());
            } else {
                // the latest first
                assertEquals(CostSetActivity.class.getName(), nextStarted().getComponent().getClassName());
                assertEquals(MyIncomeActivity.class.getName(), nextStarted().getComponent().getClassName());
            }
        }
    }

    @Test
    public void bindWechatNeedsAnIdAndBecomesTheDefaultPayout() {
        loginAs("d1", "td1");
        ChooseReceiveActivity choose = open(ChooseReceiveActivity.class);
        // Check view of the WeChat item; it stays hidden until an account is bound.
        View check = choose.findViewById(R.id.wxPay).findViewById(R.id.pay_item_check);
        assertEquals("未绑定，点击添加", ((TextView) choose.findViewById(R.id.wxPay).findViewById(R.id.pay_item_account)).getText().toString());
        assertEquals(View.GONE, check.getVisibility());
        click(choose, R.id.wxPay);
        ShadowActivity.IntentForResult request = shadowOf(choose).getNextStartedActivityForResult();
        assertEquals(1, request.requestCode);
        AddWechatActivity wechat = openStarted(AddWechatActivity.class, request);
        // Committing with no id is refused, and the toast is read at once with toast(); the
        // success toast needs awaitToast because it follows a server reply.
        click(wechat, R.id.top_tab_commit_btn);
        assertEquals("请填写完整信息", toast());
        type(wechat, R.id.wechatName, "lin_wx");
        click(wechat, R.id.top_tab_commit_btn);
        awaitToast("设置成功");
        // After the result is handed back, the choose screen updates asynchronously, and the
        // WeChat check then reads as the default account.
        giveBack(wechat, request, choose);
        waitUntil(() -> ((TextView) check).getText().toString().equals("默认收款"));
        // The server's payway row for d1 holds the typed id and is flagged ischecked = 1.
        JsonObject way = server.store.find("payways", "doctorId", "d1");
        assertEquals("lin_wx", way.get("weixinId").getAsString());
        assertEquals(1, way.get("ischecked").getAsInt());
    }

    @Test
    public void bindBankCardNeedsEveryFieldAndTheBankFromTheList() {
        loginAs("d1", "td1");
        AddBankActivity bank = open(AddBankActivity.class);
        // The bank name is picked on a list screen started for a result, not typed.
        click(bank, R.id.goCheck);
        ShadowActivity.IntentForResult request = shadowOf(bank).getNextStartedActivityForResult();
        BankListActivity banks = openStarted(BankListActivity.class, request);
        ListView list = (ListView) banks.findViewById(R.id.list);
        // Clicking position 2 of the bank list picks the bank whose name the add screen then
        // shows.
        list.performItemClick(null, 2, 2);
        giveBack(banks, request, bank);
        assertEquals("中国建设银行", text(bank, R.id.bankName));
        type(bank, R.id.bankFrom, "杭州分行");
        type(bank, R.id.bankCode, "6217000012345678");
        click(bank, R.id.top_tab_commit_btn);
        assertEquals("请填写完整信息", toast());
        // The commit before this one lacked only the holder's name, so every field is required.
        type(bank, R.id.name, "林志远");
        click(bank, R.id.top_tab_commit_btn);
        awaitToast("设置成功");
        JsonObject way = server.store.find("payways", "doctorId", "d1");
        // Joins the five stored fields into one string so that a single assert checks them all;
        // type is 2 for a bank card.
        assertEquals("中国建设银行/杭州分行/林志远/6217000012345678/2", way.get("banktype").getAsString() + "/"
                + way.get("bankname").getAsString() + "/" + way.get("name").getAsString() + "/"
                + way.get("accountId").getAsString() + "/" + way.get("type").getAsString());
        // The screen's result carries the saved PayWayModel, whose uuid matches the server row.
        assertEquals(way.get("uuid").getAsString(), ((PayWayModel)
                shadowOf(bank).getResultIntent().getSerializableExtra("model")).getUuid());
    }

    @Test
    public void choosingTheBankMakesItTheOnlyDefaultAfterAReopen() {
        loginAs("d1", "td1");
        // Seeds a WeChat account w1 that is the default (type 1, ischecked 1) and a bank card w2
        // that is not (type 2, ischecked 0); the type decides which item each one fills.
        server.store.table("payways").add(way("w1", 1, 1, "weixinId", "lin_wx"));
        JsonObject card = way("w2", 2, 0, "accountId", "6217000012345678");
        card.addProperty("banktype", "招商银行");
        server.store.table("payways").add(card);
        ChooseReceiveActivity choose = open(ChooseReceiveActivity.class);
        waitUntil(() -> checkText(choose, R.id.ylPay).equals("设为默认"));
        assertEquals("默认收款", checkText(choose, R.id.wxPay));
        // The bank item shows the bank type and the last four digits of the account: 5678 from
        // 6217000012345678.
        assertEquals("招商银行 尾号5678", ((TextView) choose.findViewById(R.id.ylPay).findViewById(R.id.pay_item_account)).getText().toString());
        // Tapping the bank's check makes the bank the default and takes that role from WeChat, so
        // only one account is checked.
        choose.findViewById(R.id.ylPay).findViewById(R.id.pay_item_check).performClick();
        waitUntil(() -> checkText(choose, R.id.ylPay).equals("默认收款"));
        assertEquals("设为默认", checkText(choose, R.id.wxPay));
        // A newly opened screen reads the accounts from the server again, which shows the change
        // was stored and not only displayed.
        ChooseReceiveActivity again = open(ChooseReceiveActivity.class);
        waitUntil(() -> checkText(again, R.id.ylPay).equals("默认收款") && checkText(again, R.id.wxPay).equals("设为默认"));
    }

    /**
     * Builds a payway row for d1 from the given uuid, type and ischecked flag, plus one account
     * field named by field, such as weixinId or accountId.
     */
    private static JsonObject way(String uuid, int type, int checked, String field, String value) {
        JsonObject w = new JsonObject();
        w.addProperty("uuid", uuid);
        w.addProperty("doctorId", "d1");
        w.addProperty("type", type);
        w.addProperty("ischecked", checked);
        w.addProperty(field, value);
        return w;
    }

    /**
     * Text of the check view inside a payout item: either the default label or the set-as-default
     * action.
     */
    private static String checkText(Activity a, int item) {
        return ((TextView) a.findViewById(item).findViewById(R.id.pay_item_check)).getText().toString();
    }

    @Test
    public void feeIsCheckedSavedInFenAndShownAgainInYuan() {
        loginAs("d1", "td1");
        CostSetActivity set = open(CostSetActivity.class);
        // Before any fee is saved, the field shows 0.0 once the server's value arrives.
        waitUntil(() -> text(set, R.id.cost1).equals("0.0"));
        // Empty and non-numeric input are each refused with their own toast, read at once.
        type(set, R.id.cost1, "");
        click(set, R.id.complete);
        assertEquals("请设置诊金", toast());
        type(set, R.id.cost1, "abc");
        click(set, R.id.complete);
        assertEquals("请设置正确的诊金", toast());
        type(set, R.id.cost1, "19.99");
        click(set, R.id.complete);
        awaitToast("更新成功");
        assertTrue(set.isFinishing());
        // The fee is typed in yuan but stored in fen: 19.99 × 100 = 1999.
        assertEquals(1999, server.store.find("fees", "doctorId", "d1").get("money").getAsInt());

        // Reopening this screen and the two other fee screens all read the stored 1999 and show it
        // as 19.99.
        CostSetActivity again = open(CostSetActivity.class);
        waitUntil(() -> text(again, R.id.cost1).equals("19.99"));
        CostSettingActivity setting = open(CostSettingActivity.class);
        waitUntil(() -> text(setting, R.id.money).equals("19.99"));
        click(setting, R.id.imageAndText);
        CostSetImageAndTextActivity iat = openStarted(CostSetImageAndTextActivity.class, shadowOf(setting).getNextStartedActivityForResult());
        waitUntil(() -> text(iat, R.id.money).equals("19.99"));
    }
}
