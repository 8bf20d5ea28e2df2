package cn.drateria.edao.doctor.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.google.gson.JsonObject;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.Calendar;
import java.util.Map;

import cn.drateria.edao.doctor.R;
import cn.drateria.edao.doctor.model.DiagnoseModel;
import cn.drateria.edao.doctor.model.PatientManagerModel;
import cn.drateria.edao.doctor.view.CalendarView.KCalendar;
import server.DoctorServer;

/** What the clinic-hours, schedule and reservation tests do on the app's calendar, lists and chat. */
final class WorkScreens {

    /** The mark image under a day, or null when the day has none. */
    static Integer mark(KCalendar calendar, LocalDate day) {
        Map<String, Integer> marks = ReflectionHelpers.getField(calendar, "marks");
        return marks.get(day.toString());
    }

    /** Touches the cell of a day in the calendar's shown grid (which starts on a Sunday). */
    static void tap(KCalendar calendar, LocalDate day) {
        Calendar shown = ReflectionHelpers.getField(calendar, "month");
        LocalDate first = LocalDate.of(shown.get(Calendar.YEAR), shown.get(Calendar.MONTH) + 1, 1);
        int cell = (int) ChronoUnit.DAYS.between(first.minusDays(first.getDayOfWeek().getValue() % 7), day);
        float header = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30,
                calendar.getResources().getDisplayMetrics());
        float x = calendar.getWidth() / 7f * (cell % 7 + 0.5f);
        float y = header + (calendar.getHeight() - header) / 6 * (cell / 7 + 0.5f);
        long now = SystemClock.uptimeMillis();
        calendar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        calendar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The list inside a pull-to-refresh view. */
    static ListView list(Activity activity, int id) {
        return ((PullToRefreshListView) activity.findViewById(id)).getRefreshableView();
    }

    /** Clicks row i of a list's adapter as its row view does. */
    static void clickRow(ListView list, int i) {
        list.getAdapter().getView(i + list.getHeaderViewsCount(), null, list).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The consultation chat with p1 (session s1) as the consultation list opens it. */
    static ChatActivity chatWithP1(DoctorServer server) {
        Gson gson = new Gson();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class)
                .putExtra("diagnoseModel", gson.fromJson(server.store.find("sessions", "sessionid", "s1"), DiagnoseModel.class))
                .putExtra("user", gson.fromJson("{\"uid\":\"p1\",\"nickName\":\"明明爸爸\"}", PatientManagerModel.class));
        return Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
    }

    /** Whether the chat session got a message with this text. */
    static boolean sent(DoctorServer server, String session, String text) {
        synchronized (server.store) {
            for (JsonObject m : server.store.where("messages", "sessionid", session)) {
                if (text.equals(m.getAsJsonObject("content").get("content").getAsString())) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The text of a TextView in row i of a list, as the list's adapter shows it. */
    static String row(ListView list, int i, int id) {
        View row = list.getAdapter().getView(i + list.getHeaderViewsCount(), null, list);
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Taps an item of the chat's "+" grid. */
    static void chatTool(ChatActivity chat, int position) {
        GridView grid = (GridView) chat.findViewById(R.id.parent_inputType);
        grid.performItemClick(null, position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
