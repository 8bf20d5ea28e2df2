/*
 * Checks the reviews list: the first page, paging with pull-up, reloading with pull-down, and the
 * text shown when the list is empty or the server cannot be reached.
 */
package cn.drateria.edao.doctor.activity;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;

import cn.drateria.edao.doctor.R;
import cn.drateria.edao.doctor.ServerTestBase;
import cn.drateria.edao.doctor.fragments.UserFragmentTest;

public class UserEvaluationDetailsActivityTest extends ServerTestBase {

    private static ListView list(UserEvaluationDetailsActivity reviews) {
        // The list sits inside a pull-to-refresh view, and the counts below include one extra
        // adapter row before the reviews.
        return ((PullToRefreshListView) reviews.findViewById(R.id.evalution_details_list)).getRefreshableView();
    }

    @Test
    public void reviewsAreListedNewestFirstAndPaged() {
        MainActivity main = UserFragmentTest.meTab("d1", "td1", "林志远");
        UserFragmentTest.row(main, 4).performClick();
        UserEvaluationDetailsActivity reviews = open(UserEvaluationDetailsActivity.class, nextStarted());
        ListView list = list(reviews);
        // 1 + 10 is the extra row plus a first page of ten reviews, so adapter position 1 is the
        // newest review.
        waitUntil(() -> list.getAdapter().getCount() == 1 + 10);
        View first = list.getAdapter().getView(1, null, list);
        assertEquals("非常负责的医生", ((TextView) first.findViewById(R.id.problem_description)).getText().toString());
        assertEquals("满意", ((TextView) first.findViewById(R.id.tag)).getText().toString());
        // The refresh callbacks are called directly with null. Pulling up appends the remaining
        // two reviews, and pulling down reloads only the first ten.
        reviews.onPullUpToRefresh(null);
        waitUntil(() -> list.getAdapter().getCount() == 1 + 12);
        reviews.onPullDownToRefresh(null);
        waitUntil(() -> list.getAdapter().getCount() == 1 + 10);
    }

    @Test
    public void emptyAndFailedListsSayWhy() {
        synchronized (server.store) {
            // Emptying the appraisals table gives the empty-list text. Stopping the server then
            // gives the read-failure text on a newly opened screen.
            server.store.table("appraisals").clear();
        }
        loginAs("d1", "td1");
        UserEvaluationDetailsActivity empty = open(UserEvaluationDetailsActivity.class);
        waitUntil(() -> "这里空空如也~~".equals(text(empty, R.id.empty_view_text)));
        server.stop();
        UserEvaluationDetailsActivity failed = open(UserEvaluationDetailsActivity.class);
        waitUntil(() -> "数据读取失败，下拉试试!".equals(text(failed, R.id.empty_view_text)));
    }
}
