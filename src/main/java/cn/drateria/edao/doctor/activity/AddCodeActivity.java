/*
 * Lets a doctor add an appointment slot for a patient. The doctor picks a day on a KCalendar,
 * chooses a morning, afternoon or evening slot, adds a comment, then saves. The patient id comes
 * from the "patientId" extra. hospitalizeTime starts as today and moment starts at 0 until a radio
 * button is chosen, and saveCode reads both. On a successful POST the activity returns a message
 * built from the date and slot name as RESULT_OK, then pops itself through ScreenManager. A tap on
 * a day from a neighbouring month only flips the calendar, and only taps inside the shown month
 * change the selection.
 */
package cn.drateria.edao.doctor.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;

import cn.drateria.edao.doctor.R;
import cn.drateria.edao.doctor.application.ParentActivity;
import cn.drateria.edao.doctor.view.CalendarView.KCalendar;

import com.android.volley.ext.HttpCallback;
import com.android.volley.ext.RequestInfo;
import com.nigel.library.constants.BaseSimpleConstants;
import com.nigel.library.util.LogUtil;
import com.nigel.library.util.ScreenManager;
import com.nigel.library.util.ToolsUtil;
import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;

public class AddCodeActivity extends ParentActivity {

    /**
     * Drawable used to mark the selected day on the calendar.
     */
    private int checkedRes = R.mipmap.circle_red_big;

    /**
     * 0 means no slot has been picked. Values 1, 2 and 3 map to the am, pm and night radio buttons
     * and are sent as the "moment" parameter.
     */
    private int moment = 0;

    /**
     * The selected date in yyyy-MM-dd form, sent as hospitalizeTime and placed into the result
     * message.
     */
    private String hospitalizeTime = null;

    private EditText comment;

    private String patientId;

    /**
     * Template with one %s, filled with the date followed directly by the slot label.
     */
    private final String strFormat = "您好，在%s已为您加号。请准时前往出诊，直接找到我出示本条加号即可。";


    @Override

    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        patientId = getIntent().getStringExtra("patientId");

        setContentView(R.layout.activity_add_code);

        initTop(this);

        getCommitBtn().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveCode();
            }
        });

        KCalendar calendar = (KCalendar) findViewById(R.id.addcode_calendar);

        addCalendarListener(calendar);

        RadioGroup rdoGroup = (RadioGroup) findViewById(R.id.addcode_date);
        rdoGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.addcode_am) {
                    moment = 1;
                } else if (checkedId == R.id.addcode_pm) {
                    moment = 2;
                } else if (checkedId == R.id.addcode_night) {
                    moment = 3;
                }
            }
        });


        comment = (EditText) findViewById(R.id.addcode_comment);

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);

        // Today is preselected and highlighted, so saving without a calendar tap uses today's
        // date.
        hospitalizeTime = simpleDateFormat.format(new Date());

        calendar.setCalendarDayBgColor(hospitalizeTime, checkedRes);


    }

    private void saveCode(){
        // The slot has no default, so saving before any radio choice shows a toast and sends
        // nothing.
        if (moment == 0) {
            ToolsUtil.makeToast(this, "请选择上班时间");
            return;
        }

        RequestInfo info = new RequestInfo();
        info.url = "https://api.example:3000/iface/token/definition/doctor/save";
        info.params.put("type", "registration");
        info.params.put("patientId", patientId);
        info.params.put("hospitalizeTime", hospitalizeTime);
        info.params.put("moment", moment + "");

        info.params.put("comment", comment.getEditableText().toString());

        info.headers.put("token", mainApplication.getAccount().getToken());

        httpTools.post(info, new HttpCallback() {
            @Override
            public void onStart() {
                spotsDialog.show();
            }

            @Override
            public void onFinish() {
                spotsDialog.cancel();
            }

            @Override
            public void onResult(String s) {
                LogUtil.error("onResult:" + s);
                try {
                    String[] strs = parseJsonContent(s);
                    // A non-OK status shows the server's content text, and a parse failure shows a
                    // generic retry message. In both cases the activity stays open.
                    if (!BaseSimpleConstants.isOK(strs[0])) {
                        ToolsUtil.makeToast(AddCodeActivity.this, "加号失败," + strs[1]);
                        return;
                    }
                } catch (JSONException e) {
                    ToolsUtil.makeToast(AddCodeActivity.this, "加号失败，请稍后重试");
                    return;
                }
                Intent intent = new Intent();

                // Maps moment back to the radio labels. For example, moment 2 appends the
                // afternoon label right after the date, with no space between them.
                String time = "";
                if (moment == 1) {
                    time = "上午";
                } else if (moment == 2) {
                    time = "下午";
                } else if (moment == 3) {
                    time = "晚间";
                }
                intent.putExtra("string", String.format(strFormat, hospitalizeTime+time));
                // setResult runs before the pop so the caller receives the message.
                setResult(Activity.RESULT_OK, intent);
                ScreenManager.getScreenManager().popActivity(AddCodeActivity.this);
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

    private void addCalendarListener(final KCalendar calendar) {

        calendar.setOnCalendarClickListener(new KCalendar.OnCalendarClickListener() {

            public void onCalendarClick(int row, int col, String dateFormat) {

                // Takes the text between the first and last '-', which is the month part. For
                // example, a middle part of 03 gives month 3.
                int month = Integer.parseInt(dateFormat.substring(dateFormat.indexOf("-") + 1, dateFormat.lastIndexOf("-")));

                // A clicked month one before the shown month means the tap was on a leading day of
                // the previous month, so the calendar steps back. With month 1 shown and month 12
                // clicked, the difference is 1 - 12 = -11, which covers the year wrap.
                if (calendar.getCalendarMonth() - month == 1 //跨年跳转
                        || calendar.getCalendarMonth() - month == -11) {

                    calendar.lastMonth();

                } else if (month - calendar.getCalendarMonth() == 1 //跨年跳转

                        || month - calendar.getCalendarMonth() == -11) {

                    calendar.nextMonth();

                } else {

                    // Clears earlier highlights so only one day stays marked, then records that
                    // day as the appointment date.
                    calendar.removeAllBgColor();

                    calendar.setCalendarDayBgColor(dateFormat, checkedRes);

                    hospitalizeTime = dateFormat;

                    LogUtil.error("date:" + hospitalizeTime);

                }

            }

        });

        calendar.setOnCalendarDateChangedListener(new KCalendar.OnCalendarDateChangedListener() {

            public void onCalendarDateChanged(int year, int month) {

            }

        });

    }

    @Override

    public void onResume() {

        super.onResume();

        MobclickAgent.onPageStart(ToolsUtil.getClassName(getClass())); //统计页面

        MobclickAgent.onResume(this);

    }

    @Override

    public void onPause() {

        super.onPause();

        MobclickAgent.onPageEnd(ToolsUtil.getClassName(getClass()));

        MobclickAgent.onPause(this);

    }
}
