/*
 * Shows a doctor's outpatient reservations on a month calendar, with a paged list for the selected
 * day. Opening the screen marks today, loads the month's reservation markers and loads page one of
 * today's list. Tapping a day in the shown month reloads that day's list from page one, and
 * tapping a day of the adjacent month flips the calendar. A month change reloads that month's
 * markers. The adapter and the day requests share the models list, and the page field holds the
 * next page to request. The gear button opens the reservation settings screen, and tapping a row
 * opens that patient's details.
 */
package cn.drateria.edao.doctor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import cn.drateria.edao.doctor.R;
import cn.drateria.edao.doctor.adapter.ReservationAdapter;
import cn.drateria.edao.doctor.application.ParentActivity;
import cn.drateria.edao.doctor.model.ReservtionDayModel;
import cn.drateria.edao.doctor.model.ReservtionMonthModel;
import cn.drateria.edao.doctor.view.CalendarView.KCalendar;
import cn.drateria.edao.doctor.view.EmptyView;

import com.android.volley.ext.HttpCallback;
import com.android.volley.ext.RequestInfo;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nigel.library.constants.BaseSimpleConstants;
import com.nigel.library.util.DateFormatUtil;
import com.nigel.library.util.LogUtil;
import com.nigel.library.util.ToolsUtil;
import com.umeng.analytics.MobclickAgent;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 门诊预约
 */
public class DiagnoseReservationActivity extends ParentActivity
{
    private KCalendar calendar;
    private TextView titleText;
    private PullToRefreshListView refreshListView;
    private ListView listView;
    private ReservationAdapter adapter;
    /**
     * Background icon used to highlight the selected day on the calendar.
     */
    private int checkedRes = R.mipmap.circle_red_big;

    /**
     * Next page to request for the selected day. It is reset to 1 when a new day is chosen and
     * advanced after each successful load.
     */
    private int page = 1;
    /**
     * Backs the adapter, so it is changed in place and followed by notifyDataSetChanged instead of
     * being replaced.
     */
    private List<ReservtionDayModel> models = new ArrayList<ReservtionDayModel>();
    /**
     * Today's date as yyyy-MM-dd, set once in onCreate. The click listener uses its own parameter
     * of the same name, not this field.
     */
    private String dateFormat;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reservation);
        initTop(this);
        getTitleText().setText("门诊预约");
        getCommitBtn().setVisibility(View.GONE);
        getImageBtn().setVisibility(View.VISIBLE);
        getImageBtn().setImageResource(R.drawable.click_ic_set);
        getImageBtn().setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(DiagnoseReservationActivity.this, DiagnoseReservationSetActivity.class);
                startActivity(intent);
            }
        });

        calendar = (KCalendar) findViewById(R.id.rservation_calendar);
        addCalendarListener(calendar);
        titleText = (TextView) findViewById(R.id.rservation_title);
        refreshListView = (PullToRefreshListView) findViewById(R.id.rservation_list);
        //设置空控件
        EmptyView emptyView = new EmptyView(this);
        emptyView.setText("暂时没有预约您的预约");
        refreshListView.setEmptyView(emptyView);
        listView = refreshListView.getRefreshableView();
        listView.setHeaderDividersEnabled(false);
        listView.setFooterDividersEnabled(false);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                Intent intent = new Intent(DiagnoseReservationActivity.this, PatientDetailActivity.class);
                // The refreshable list keeps a header row at position 0, so the tapped position is
                // one ahead of the model index. Tapping the first reservation gives position 1 and
                // reads models.get(0).
                intent.putExtra("uid", models.get(position - 1).getUid());
                startActivity(intent);
            }
        });

        adapter = new ReservationAdapter(this, models);
        listView.setAdapter(adapter);

        findViewById(R.id.reservation_send).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {

            }
        });

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
        String hospitalizeTime = simpleDateFormat.format(new Date());
        calendar.setCalendarDayBgColor(hospitalizeTime, checkedRes);

        // The month markers and today's list come from two separate requests, and neither waits
        // for the other.
        getDataByMonth(DateFormatUtil.formatDateToString(new Date(), "yyyy-MM"));
        dateFormat = DateFormatUtil.formatDateToString(new Date(), "yyyy-MM-dd");
        getDataByDay(dateFormat);
        calendar.setCalendarDayBgColor(dateFormat, R.mipmap.circle_red_big);
    }

    /**
     * Wires day taps and month changes on the calendar to the requests below.
     */
    private void addCalendarListener(KCalendar calendar)
    {
        calendar.setOnCalendarClickListener(new KCalendar.OnCalendarClickListener()
        {
            @Override
            public void onCalendarClick(int row, int col, String dateFormat)
            {
                LogUtil.error("dateFormat:" + dateFormat);
                // Takes the text between the first and last dash of a yyyy-MM-dd value. An MM of
                // 03 gives month 3.
                int month = Integer.parseInt(dateFormat.substring(dateFormat.indexOf("-") + 1, dateFormat.lastIndexOf("-")));
                // Differences of 1 or -11 catch the previous month, including across a year. Shown
                // month 4 and tapped 3 gives 1, and shown 1 and tapped 12 gives -11. Either case
                // moves the calendar back instead of selecting the day.
                if (calendar.getCalendarMonth() - month == 1 || calendar.getCalendarMonth() - month == -11)
                { //跨一个月
                    calendar.lastMonth();
                } else if (month - calendar.getCalendarMonth() == 1 || month - calendar.getCalendarMonth() == -11)
                {
                    // The mirror case for the following month: shown 12 and tapped 1 gives 1 - 12
                    // = -11, so the calendar moves forward.
                    calendar.nextMonth();
                } else
                {
                    // Same month: the old highlight is cleared and the tapped day is highlighted.
                    // The list restarts at page 1, so the callback replaces the rows instead of
                    // appending to them.
                    calendar.removeAllBgColor();
                    calendar.setCalendarDayBgColor(dateFormat, checkedRes);
                    page = 1;
                    getDataByDay(dateFormat);
                }
            }
        });
        calendar.setOnCalendarDateChangedListener(new KCalendar.OnCalendarDateChangedListener()
        {
            @Override
            public void onCalendarDateChanged(int year, int month)
            {
                getTitleText().setText(year + "-" + month);
                // The month is zero-padded to match the yyyy-MM format used at startup, so month 3
                // becomes 03.
                getDataByMonth(year + "-" + (month < 10 ? "0" + month : month));
            }
        });
    }

    /**
     * Posts the yyyy-MM month with the token. On an OK status it adds a calendar mark for each
     * reservation date. No loading dialog is shown for this request, and failures are only logged.
     */
    private void getDataByMonth(String time)
    {
        RequestInfo info = new RequestInfo();
        info.url = "https://api.example:3000/iface/token/work/offline/month";
        info.params.put("time", time);
        info.headers.put("token", mainApplication.getAccount().getToken());
        httpTools.post(info, new HttpCallback()
        {
            @Override
            public void onStart()
            {
            }

            @Override
            public void onFinish()
            {
            }

            @Override
            public void onResult(String string)
            {
                LogUtil.error("getDataByMonth onResult:" + string);
                try
                {
                    String[] strs = parseJsonContent(string);
                    if (BaseSimpleConstants.isOK(strs[0]))
                    {
                        List<ReservtionMonthModel> list = gson.fromJson(strs[1], new TypeToken<List<ReservtionMonthModel>>()
                        {

                        }.getType());
                        HashMap<Date, Integer> map = new HashMap<Date, Integer>();
                        // Today is formatted and parsed back, which drops the time of day so only
                        // the date takes part in the comparison.
                        Date dateNow = DateFormatUtil.parseStringToDate(DateFormatUtil.formatDateToString(new Date(), "yyyy-MM-dd"), "yyyy-MM-dd");
                        for (int i = 0; i < list.size(); i++)
                        {
                            Date dateData = DateFormatUtil.parseStringToDate(list.get(i).getBespokeTime(), "yyyy-MM-dd");
                            boolean bl = DateFormatUtil.compareDateMinDay(dateNow, dateData);
                            // compareDateMinDay against today picks the gray or green marker.
                            // Dates are the map keys, so two reservations on one day leave a
                            // single mark carrying the later one's icon.
                            map.put(dateData, bl ? R.mipmap.circle_gray : R.mipmap.circle_green);
                        }
                        calendar.addMarks(map);
                    }
                } catch (JSONException | ParseException e)
                {
                    e.printStackTrace();
                }
            }

            @Override
            public void onCancelled()
            {

            }

            @Override
            public void onLoading(long count, long current)
            {

            }

            @Override
            public void onError(Exception e)
            {
                LogUtil.error("getDataByMonth onError:" + e.getMessage());
            }
        });
    }

    /**
     * Posts the day and the current page. The payload is an object: its count fills the header
     * text and its result array holds that page's reservations.
     */
    private void getDataByDay(String time)
    {
        RequestInfo info = new RequestInfo();
        info.url = "https://api.example:3000/iface/token/work/offline/day";
        info.params.put("time", time);
        info.params.put("page", page + "");
        info.headers.put("token", mainApplication.getAccount().getToken());
        httpTools.post(info, new HttpCallback()
        {
            @Override
            public void onStart()
            {
                spotsDialog.show();
            }

            @Override
            public void onFinish()
            {
                spotsDialog.cancel();
            }

            @Override
            public void onResult(String string)
            {
                LogUtil.error("getDataByDay onResult:" + string);
                try
                {
                    String[] strs = parseJsonContent(string);
                    if (BaseSimpleConstants.isOK(strs[0]))
                    {
                        titleText.setText("今天一共" + new JSONObject(strs[1]).getInt("count") + "位患者");
                        List<ReservtionDayModel> tempList = gson.fromJson(new JSONObject(strs[1]).getString("result"), new TypeToken<List<ReservtionDayModel>>()
                        {

                        }.getType());
                        // Page 1 replaces the list and any later page appends to it. page advances
                        // only after a successful parse, so after a failed request the next call
                        // asks for the same page again.
                        if (page == 1)
                        {
                            models.clear();
                        }
                        page++;
                        models.addAll(tempList);
                        adapter.notifyDataSetChanged();
                        // Ends any pull-to-refresh state once the new rows are in place.
                        refreshListView.onRefreshComplete();
                    }
                } catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }

            @Override
            public void onCancelled()
            {

            }

            @Override
            public void onLoading(long count, long current)
            {

            }

            @Override
            public void onError(Exception e)
            {
                LogUtil.error("getDataByDay onError:" + e.getMessage());
            }
        });
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Reports the page to Umeng analytics under the class name. onPause ends the page, so the
        // two calls must stay paired.
        MobclickAgent.onPageStart(ToolsUtil.getClassName(this.getClass()));
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        MobclickAgent.onPageEnd(ToolsUtil.getClassName(this.getClass()));
        MobclickAgent.onPause(this);
    }
}
