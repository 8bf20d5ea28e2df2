/*
 * Shows a month calendar whose days carry schedule marks, plus a pull-to-refresh list of the
 * entries for one selected day. onCreate asks for the current month's marks and today's entries,
 * and circles today. Tapping a day in the shown month selects it, resets paging and reloads the
 * list; tapping a greyed day of a neighbouring month only flips the calendar, and each month
 * change reloads that month's marks. The fields dateFormat, page and list are shared by the click,
 * refresh and HTTP callbacks. Results from the add screen (request 1001) and the detail screen
 * (request 1002) patch the marks, the list and the application's count of today's entries.
 */
package cn.drateria.edao.doctor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import cn.drateria.edao.doctor.R;
import cn.drateria.edao.doctor.adapter.ScheduleAdapter;
import cn.drateria.edao.doctor.application.ParentActivity;
import cn.drateria.edao.doctor.model.ScheduleModel;
import cn.drateria.edao.doctor.model.ScheduleMonthModel;
import cn.drateria.edao.doctor.view.CalendarView.KCalendar;
import cn.drateria.edao.doctor.view.EmptyView;

import com.android.volley.ext.HttpCallback;
import com.android.volley.ext.RequestInfo;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nigel.library.constants.BaseSimpleConstants;
import com.nigel.library.util.DateFormatUtil;
import com.nigel.library.util.LogUtil;
import com.nigel.library.util.ToolsUtil;
import com.umeng.analytics.MobclickAgent;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/** 日程安排 */
public class ScheduleActivity extends ParentActivity {

    /**
     * Calendar widget that holds both the per-day marks and the red circle on the selected day.
     */
    private KCalendar calendar;
    private PullToRefreshListView refreshListView;
    private EmptyView emptyView;
    private ListView listView;
    private ScheduleAdapter adapter;
    /**
     * Backing list handed to the adapter; it is changed in place and followed by
     * notifyDataSetChanged, so the adapter always sees the same instance.
     */
    private List<ScheduleModel> list = new ArrayList<>();
    /**
     * One-based page of the day list: reset to 1 on pull-down or day selection, increased on
     * pull-up; a page-1 response replaces the list, later pages append.
     */
    private int page = 1;
    private String loading = "正在获取日程，请稍后...";
    private String loadFault = "获取日程失败，刷新重试";
    private String loadNodata = "您还没有日程";
    /**
     * Selected day as yyyy-MM-dd; set in onCreate before the first request and replaced only when
     * a day of the shown month is tapped.
     */
    private String dateFormat;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_schedule);
        initTop(this);
        getTitleText().setText("日程安排");
        getCommitBtn().setText("新增");
        getCommitBtn().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The add screen gets the selected day as its starting date; request code 1001 is
                // matched in onActivityResult.
                Intent intent = new Intent(ScheduleActivity.this, AddScheduleActivity.class);
                intent.putExtra("date", dateFormat);
                startActivityForResult(intent, 1001);
            }
        });
        calendar = (KCalendar) findViewById(R.id.schedule_calendar);
        addCalendarListener(calendar);

        refreshListView = (PullToRefreshListView) findViewById(R.id.schedule_list);
        // BOTH enables pull-down (reload page 1) and pull-up (load the next page) through the
        // listener below.
        refreshListView.setMode(PullToRefreshBase.Mode.BOTH);
        refreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> prlb) {
                page = 1;
                getDataByDay(dateFormat);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> prlb) {
                // Incremented before the request so the response's page is not 1 and gets appended
                // instead of replacing the list.
                page ++;
                getDataByDay(dateFormat);
            }
        });
        emptyView = new EmptyView(this);
        emptyView.setText(loading);
        // Starts with the loading text; the day request callbacks later switch it to the no-data
        // or failure text.
        refreshListView.setEmptyView(emptyView);
        listView = refreshListView.getRefreshableView();
        listView.setHeaderDividersEnabled(false);
        listView.setFooterDividersEnabled(false);
        adapter = new ScheduleAdapter(this, list);
        listView.setAdapter(adapter);
        // Marks for the current month, formatted yyyy-MM to match what onCalendarDateChanged
        // sends.
        getDataByMonth(DateFormatUtil.formatDateToString(new Date(), "yyyy-MM"));
        // Must be set before getDataByDay and the highlight call below, both of which use it.
        dateFormat = DateFormatUtil.formatDateToString(new Date(), "yyyy-MM-dd");
        getDataByDay(dateFormat);
        //选择今天
        calendar.setCalendarDayBgColor(dateFormat, R.mipmap.circle_red_big);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The add screen returns the new entry's day as "date" in yyyy-MM-dd form.
        if (resultCode == RESULT_OK && requestCode == 1001) {
            String changeData = data.getStringExtra("date");
            LogUtil.error("dateFormat:" + dateFormat);
            LogUtil.error("changeData:" + changeData);
            // Takes the text between the first and last hyphen, i.e. MM; parseInt drops a leading
            // zero, so "07" gives 7.
            int month  = Integer.parseInt(changeData.substring(changeData.indexOf("-") + 1, changeData.lastIndexOf("-")));
            try {
            	// Only the month number is compared, so a mark is added only when the entry's
            	// month is the one on screen.
            	if(calendar.getCalendarMonth() == month){
                    Date dateData = DateFormatUtil.parseStringToDate(changeData, "yyyy-MM-dd");
                    // Gray or green is picked by compareDateMinDay on the entry's date, the same
                    // two marks used when a whole month is loaded.
                    int markRes = DateFormatUtil.compareDateMinDay(dateData) ? R.mipmap.circle_gray : R.mipmap.circle_green ;
                    calendar.addMark(dateData, markRes);
                }
                //新增的日程在今天时，首页的日程数加一
                if(changeData.equals(DateFormatUtil.formatDateToString(new Date(), "yyyy-MM-dd"))){
                    // The application-wide count of today's entries grows only when the new entry
                    // is dated today.
                    mainApplication.addNewSchCount();
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
            
            // The list is fetched again only when the new entry falls on the day being shown.
            if (changeData.equals(dateFormat)) {
                getDataByDay(dateFormat);
            }
        } else if (resultCode == RESULT_OK && requestCode == 1002) {
            //查看详情
            ScheduleModel model = data.getParcelableExtra("model");
            //刷新calender和list
            int tempRemove = -1;
            // The detail screen returns the deleted model; the first entry with the same uuid is
            // removed, and if none matches the list is left unchanged.
            for (int i = 0; i < list.size(); i++) {
                if (model.getUuid().equals(list.get(i).getUuid())) {
                    tempRemove = i;
                    break;
                }
            }
            if (tempRemove != -1) {
                list.remove(tempRemove);
            }
            adapter.notifyDataSetChanged();
            //如果删除号是当天的话，需要将日程数减一
            try {
                // Work time "yyyy-MM-dd HH:mm:ss" is cut to its day string, then parsed back into
                // a midnight Date to match the keys used for marks.
                String datestr = DateFormatUtil.formatDateToString(DateFormatUtil.parseStringToDate(model.getWorkTime(), "yyyy-MM-dd HH:mm:ss"), "yyyy-MM-dd");
                Date dateData = DateFormatUtil.parseStringToDate(datestr, "yyyy-MM-dd");
                // The day's mark is removed only once no entries remain in the list for the shown
                // day.
                if (list.isEmpty()) {
                    calendar.removeMark(dateData);
                    emptyView.setText(loadNodata);
                }
                // Mirrors the add branch: deleting an entry dated today lowers the
                // application-wide count.
                if (datestr.equals(DateFormatUtil.formatDateToString(new Date(), "yyyy-MM-dd"))) {
                    mainApplication.subSchCount();
                }
            } catch (ParseException e) {
                LogUtil.error(e.getMessage());
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 日历的事件设置
     */
    private void addCalendarListener(final KCalendar calendar) {
        //日历点击事件
        calendar.setOnCalendarClickListener(new KCalendar.OnCalendarClickListener() {
            @Override
            public void onCalendarClick(int row, int col, String dateFormat) {
                LogUtil.error("date:" + dateFormat);
                // Same MM extraction as in onActivityResult, applied to the tapped cell's date.
                int month  = Integer.parseInt(dateFormat.substring(dateFormat.indexOf("-") + 1, dateFormat.lastIndexOf("-")));
                // A difference of 1 means the tapped cell belongs to the previous month; -11
                // covers January on screen with a December cell tapped (1 - 12 = -11). Only the
                // month flips; no day is selected.
                if (calendar.getCalendarMonth() - month == 1 //跨年跳转
                        || calendar.getCalendarMonth() - month == -11) {
                    calendar.lastMonth();

                } else if (month - calendar.getCalendarMonth() == 1 //跨年跳转
                        || month - calendar.getCalendarMonth() == -11) {
                    // Mirror case for a cell from the next month, where 12 on screen and 1 tapped
                    // gives -11.
                    calendar.nextMonth();
                }else{
                    // A day in the shown month: clear every circle, circle this day, then reload
                    // its first page.
                    calendar.removeAllBgColor();
                    calendar.setCalendarDayBgColor(dateFormat, R.mipmap.circle_red_big);
                    // Qualified assignment because the parameter hides the field; the add button
                    // and refreshes read the field.
                    ScheduleActivity.this.dateFormat = dateFormat;
                    page = 1;
                    getDataByDay(dateFormat);
                }
            }
        });
        //月份切换监听事件
        calendar.setOnCalendarDateChangedListener(new KCalendar.OnCalendarDateChangedListener() {
            @Override
            public void onCalendarDateChanged(int year, int month) {
                // The title shows the month without padding, while the request value below pads
                // it, e.g. 3 becomes "03", to match yyyy-MM.
                getTitleText().setText(year + "-" + month);
                String date = "" + year + "-" + (month < 10 ? "0" + month : month);
                getDataByMonth(date);
            }
        });
    }

    /**
     * 根据月份显示
     */
    private void getDataByMonth(String time) {
        RequestInfo info = new RequestInfo();
        info.url = "https://api.example:3000/iface/token/user/work/month";
        // Month in yyyy-MM form; the token header authenticates the account held by the
        // application.
        info.params.put("time", time);
        info.headers.put("token", mainApplication.getAccount().getToken());
        httpTools.post(info, new HttpCallback() {
            @Override
            public void onStart() {

            }

            @Override
            public void onFinish() {

            }

            @Override
            public void onResult(String string) {
                LogUtil.error("onResult:" + string);
                try {
                    String[] strs = parseJsonContent(string);
                    // parseJsonContent yields status at [0] and payload at [1]; here the payload
                    // is a JSON array of month entries.
                    if (BaseSimpleConstants.isOK(strs[0])) {
                        //将json,放入日历中标点
                        List<ScheduleMonthModel> list = gson.fromJson(strs[1], new TypeToken<List<ScheduleMonthModel>>() {}.getType());
                        // Keys are midnight Dates, so several entries on one day collapse into a
                        // single mark.
                        HashMap<Date, Integer> map = new HashMap<Date, Integer>();

                        //当前的时间
                        Date dateNow = DateFormatUtil.parseStringToDate(DateFormatUtil.formatDateToString(new Date(), "yyyy-MM-dd"), "yyyy-MM-dd");                        
                        //日历日程显示的红绿色
                        for (int i = 0; i < list.size(); i++) {
                        	Date dateData = DateFormatUtil.parseStringToDate(DateFormatUtil.formatDateToString(DateFormatUtil.parseStringToDate(list.get(i).getWorkTime(), "yyyy-MM-dd HH:mm:ss"), "yyyy-MM-dd"), "yyyy-MM-dd");
                            boolean bl = DateFormatUtil.compareDateMinDay(dateNow, dateData);
                            map.put(dateData, bl ? R.mipmap.circle_gray : R.mipmap.circle_green);
                        }
                    
                        // Marks are added on top of existing ones; parse failures are only printed
                        // and leave the calendar as it was.
                        calendar.addMarks(map);
                    }
                } catch (JSONException | ParseException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Exception e) {
                LogUtil.error("onError:" + e.getMessage());
            }

            @Override
            public void onCancelled() {

            }

            @Override
            public void onLoading(long l, long l1) {

            }
        });
    }

    /**
     * 根据日期显示
     */
    private void getDataByDay(String time) {
        RequestInfo info = new RequestInfo();
        info.url = "https://api.example:3000/iface/token/user/work/day";
        info.params.put("time", time);
        // Page goes out as a string alongside the yyyy-MM-dd day.
        info.params.put("page", page + "");
        LogUtil.error("page:" + page);
        info.headers.put("token", mainApplication.getAccount().getToken());
        httpTools.post(info, new HttpCallback() {
            @Override
            public void onStart() {
                // Each request puts the loading text back, so an old failure message is not shown
                // while waiting.
                emptyView.setText(loading);
            }

            @Override
            public void onFinish() {
                // Ends the pull-to-refresh indicator that a pull gesture started.
                refreshListView.onRefreshComplete();
            }

            @Override
            public void onResult(String string) {
                LogUtil.error("onResult:" + string);
                try {
                    String[] strs = parseJsonContent(string);
                    if (BaseSimpleConstants.isOK(strs[0])) {
                        // Here the payload is an object whose "result" field holds the array of
                        // entries.
                        List<ScheduleModel> tempList = gson.fromJson(new JSONObject(strs[1]).getString("result"), new TypeToken<List<ScheduleModel>>() {}.getType());
                        if (page == 1) {
                            list.clear();
                        }
                        list.addAll(tempList);
                        adapter.notifyDataSetChanged();
                        // The no-data text appears only when the whole list is empty, so an empty
                        // later page leaves the shown entries alone.
                        if (list.size() == 0) {
                            emptyView.setText(loadNodata);
                        }
                    } else {
                        // A non-OK status leaves the list untouched and shows the failure text.
                        emptyView.setText(loadFault);
                    }
                }catch (JSONException e) {
                    emptyView.setText(loadFault);
                    LogUtil.error("onResult:" + e.getMessage());
                }
            }

            @Override
            public void onError(Exception e) {
                emptyView.setText(loadFault);
                LogUtil.error("onError:" + e.getMessage());
            }

            @Override
            public void onCancelled() {

            }

            @Override
            public void onLoading(long l, long l1) {

            }
        });
    }

    // 友盟统计,手动统计页面
    @Override
    public void onResume() {
        // Page tracking uses the class name; onPause ends the same page so starts and ends stay
        // paired.
        super.onResume();
        // 友盟统计
        MobclickAgent.onPageStart(ToolsUtil.getClassName(getClass()));
        MobclickAgent.onResume(this);
    }

    // 友盟统计,手动统计页面
    @Override
    public void onPause() {
        super.onPause();
        // Ends the page started in onResume, before the session pause.
        MobclickAgent.onPageEnd(ToolsUtil.getClassName(getClass()));
        MobclickAgent.onPause(this);
    }
}
