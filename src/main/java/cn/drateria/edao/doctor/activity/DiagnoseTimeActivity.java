/*
 * Shows and edits a weekly clinic-time grid of seven day rows by three slots (morning, afternoon,
 * evening), with one DiagnoseTimeModel as the state that every method shares. On create, getData
 * loads the saved grid from the server, or initmodel builds an empty one, and setData paints the
 * rows and, in mode 0, makes each slot clickable. Selecting a free slot changes only the local
 * model. Clearing a selected slot first turns it into a real date through getAppointmentDate, then
 * asks the server for that slot's booking count through getWorkCount. The commit button either
 * saves the grid as JSON with addData or, in mode 1, returns a text summary to the calling screen.
 */
package cn.drateria.edao.doctor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.drateria.edao.doctor.R;
import cn.drateria.edao.doctor.application.ParentActivity;
import cn.drateria.edao.doctor.dialog.DeleteTimeDialog;
import cn.drateria.edao.doctor.model.DiagnoseContent;
import cn.drateria.edao.doctor.model.DiagnoseTimeModel;
import cn.drateria.edao.doctor.util.DateTimeUtil;

import com.android.volley.ext.HttpCallback;
import com.android.volley.ext.RequestInfo;
import com.google.gson.reflect.TypeToken;
import com.nigel.library.constants.BaseSimpleConstants;
import com.nigel.library.util.LogUtil;
import com.nigel.library.util.ScreenManager;
import com.nigel.library.util.ToolsUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The model's content list is indexed by day row, 0 to 6 with Monday first to match dates, and
 * each entry's isExist list by slot 0 to 2; initmodel builds exactly seven entries.
 */
public class DiagnoseTimeActivity extends ParentActivity {


    /**
     * Read only in onCreate, to derive currentMoment and week.
     */
    private Calendar now;
    /**
     * Row labels Monday through Sunday, so row 0 is Monday, unlike Calendar.DAY_OF_WEEK, where
     * Sunday is 1; its length sets how many rows initmodel builds.
     */
    private String[] dates = new String[]{"周一", "周二", "周三", "周四", "周五", "周六", "周日"};
    /**
     * Selected-slot backgrounds indexed by slot: 0 morning, 1 afternoon, 2 evening; unselected
     * slots get diagnose_dash through setbg.
     */
    private int[] redId = new int[]{R.drawable.diagnose_green, R.drawable.diagnose_blue, R.drawable.diagnose_purple};
    /**
     * Mode from the intent extra: 0 lets slots be toggled and saves on commit, 1 keeps the grid
     * display-only and sends a text summary back.
     */
    private int type;
    /**
     * Compared with a 1-based moment in getAppointmentDate; stays 0 when the hour falls outside
     * the ranges set in onCreate.
     */
    private int currentMoment;//当前时间段
    /**
     * Holds a Calendar.DAY_OF_WEEK value (1 Sunday to 7 Saturday) and picks the case in
     * getAppointmentDate.
     */
    private int week;//当前周几
    /**
     * Sent as the page parameter of getData; nothing in this class changes it from 1.
     */
    private int page = 1;
    /**
     * Filled by getData or initmodel, read by setData and the commit button, changed by slot
     * clicks through set calls on its isExist lists, and serialized by addData.
     */
    private DiagnoseTimeModel model;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        model = new DiagnoseTimeModel();
        setContentView(R.layout.activity_diagnose_time);
        initTop(this);
        // A missing extra gives send mode 1; any value other than 0 or 1 leaves the button text
        // unchanged and makes its click do nothing.
        type = getIntent().getIntExtra("type", 1);
        getTitleText().setText("门诊时间");
        if (type == 0) {
            getCommitBtn().setText("提交");
        } else if (type == 1) {
            getCommitBtn().setText("发送");
        }

        now = Calendar.getInstance();
        int hour = now.get(Calendar.HOUR_OF_DAY);
        // Hours 9 to 11 give slot 1, 12 to 17 give 2, and 18 to 23 give 3; hours 0 to 8 match no
        // range, so currentMoment keeps 0, and getAppointmentDate then treats every moment of
        // today as not yet passed.
        if (hour <= 11 && hour > 8) {
            currentMoment = 1;
        } else if (hour >= 12 && hour <= 17) {
            currentMoment = 2;
        } else if (hour >= 18 && hour <= 23) {
            currentMoment = 3;
        }
        week = now.get(Calendar.DAY_OF_WEEK);
        getCommitBtn().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (type == 0) {
                    addData();
                } else if (type == 1) {
                    // Builds a heading, then one line per row holding the day name and the labels
                    // of its selected slots; for example, a Monday with slots 0 and 2 set gives 周一
                    // 上午  晚上 followed by two spaces.
                    StringBuffer stringBuffer = new StringBuffer("我的门诊时间");
                    stringBuffer.append("\r\n");
                    List<DiagnoseContent> list = model.getContent();
                    for (int i = 0; i < list.size(); i++) {
                        stringBuffer.append("\r\n");
                        DiagnoseContent content = list.get(i);
                        // dates[i] needs the content list to have at most seven rows, in
                        // Monday-first order.
                        stringBuffer.append(dates[i]);
                        stringBuffer.append("  ");
                        List<Boolean> booleans = content.getIsExist();
                        for (int j = 0; j < booleans.size(); j++) {
                            boolean is = booleans.get(j);
                            if (is) {
                                // Slot index j picks the label: 0 morning, 1 afternoon, and any
                                // other index evening.
                                if (j == 0) {
                                    stringBuffer.append("上午  ");
                                } else if (j == 1) {
                                    stringBuffer.append("下午  ");
                                } else {
                                    stringBuffer.append("晚上  ");
                                }
                            }
                        }
                    }
                    // The summary goes back to the caller under the extra text, with RESULT_OK,
                    // before this screen is popped.
                    Intent intent = new Intent();
                    intent.putExtra("text", stringBuffer.toString());
                    setResult(RESULT_OK, intent);
                    ScreenManager.getScreenManager().popActivity(DiagnoseTimeActivity.this);
                }
            }
        });

        // Loads the saved grid; setData runs only after the response, or initmodel, has filled the
        // model.
        getData();
    }

    /**
     * 设置数据
     */
    private void setData() {
        // Rows are the children of parent after the first two, so child j+2 is row j; the layout
        // needs one row per content entry after those two children, or get(j) below throws.
        LinearLayout parent = (LinearLayout) findViewById(R.id.parent);
        for (int j = 0; j < parent.getChildCount() - 2; j++) {
            LinearLayout linearLayout = (LinearLayout) parent.getChildAt(j + 2);
            TextView date = (TextView) linearLayout.findViewById(R.id.diagnose_time_date);
            date.setText(dates[j]);
            // Slot views go in the same order as isExist and redId: morning, afternoon, evening.
            ArrayList<View> viewArrayList = new ArrayList<>();
            viewArrayList.add(linearLayout.findViewById(R.id.diagnose_time_content_am));
            viewArrayList.add(linearLayout.findViewById(R.id.diagnose_time_content_pm));
            viewArrayList.add(linearLayout.findViewById(R.id.diagnose_time_content_night));
            LogUtil.error("model.getContent(:" + model.getContent());
            List<Boolean> isExist = model.getContent().get(j).getIsExist();
            for (int i = 0; i < viewArrayList.size(); i++) {
                View v = viewArrayList.get(i);
                // Only edit mode makes slots clickable; in send mode the grid is display-only.
                if (type == 0) {
                    clickListener(v, i, j);
                }
                boolean is = isExist.get(i);
                // Selected slots take their colour from redId and the rest take the dashed
                // background.
                int pic = setbg(redId[i], is);
                v.setBackgroundResource(pic);
            }
        }
    }

    /**
     * Turns a selection flag into a background: the given colour when selected, otherwise
     * diagnose_dash.
     */
    private int setbg(int res, boolean is) {
        if (is) {
            return res;
        }
        return R.drawable.diagnose_dash;
    }

    /**
     * Here type is the slot index 0 to 2 and shadows the mode field, and row is the day row; the
     * model is read at click time, so earlier toggles are seen.
     */
    private void clickListener(final View v, final int type, final int row) {
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DiagnoseContent diagnoseContent = model.getContent().get(row);
                List<Boolean> booleans = diagnoseContent.getIsExist();
                boolean is = booleans.get(type);//点击的时间段之前是否有选中
                // Clearing a selected slot needs a server check; type + 1 turns the slot index
                // into the 1-based moment that getAppointmentDate and the count request use.
                if (is) {
                    String bespokeTime = getAppointmentDate(row, type + 1);//获取实际的预约日期
                    getWorkCount(bespokeTime, type + 1, booleans, v);
                } else {
                    // Sets the flag and repaints; nothing is sent until commit.
                    booleans.set(type, !is);
                    v.setBackgroundResource(setbg(redId[type], !is));//点击的时间段，与之前状态取反
                }
            }
        });
    }

    /**
     * Asks the server how many bookings fall on the given date and moment; presseds and view are
     * the clicked row's flags and slot view, and they change only from inside the callback.
     */
    private void getWorkCount(final String bespokeTime, final int moment, final List<Boolean> presseds, final View view) {
        RequestInfo requestInfo = new RequestInfo();
        requestInfo.url = "https://api.example:3000/iface/token/work/count";

        LogUtil.error(" get count token");

        // All three requests in this class send the account token as a header.
        requestInfo.headers.put("token", mainApplication.getAccount().getToken());

        requestInfo.params.put("bespokeTime", bespokeTime);
        // moment is 1 to 3, sent as a string.
        requestInfo.params.put("moment", "" + moment);
        LogUtil.error(" get count " + bespokeTime + " 时段：" + moment);
        httpTools.post(requestInfo, new HttpCallback() {
            @Override
            public void onStart() {
                // The loading dialog is shown at start and dismissed at finish, but only when the
                // parent supplies one.
                if (spotsDialog != null) {
                    if (!spotsDialog.isShowing()) {
                        spotsDialog.show();
                    }
                }
            }

            @Override
            public void onFinish() {
                if (spotsDialog != null) {
                    if (spotsDialog.isShowing()) {
                        spotsDialog.dismiss();
                    }
                }
            }

            @Override
            public void onResult(String result) {
                LogUtil.error("获取时段的预约数：" + result);
                String[] strs = null;
                try {
                    // parseJsonContent gives a status in strs[0] and a payload in strs[1]; here
                    // the payload is the booking count.
                    strs = parseJsonContent(result);
                    if (BaseSimpleConstants.isOK(strs[0])) {
                        final int count = Integer.parseInt(strs[1]);
                        // With zero bookings the slot is cleared at once; with one or more, a
                        // DeleteTimeDialog is built with the count, and the slot is cleared only
                        // if its delete callback fires. A status that is not OK leaves the slot
                        // selected.
                        if (count == 0) {
                            LogUtil.error("count=0：");
                            presseds.set(moment - 1, false);
                            view.setBackgroundResource(setbg(redId[moment - 1], false));
                        } else if (count > 0) {
                            DeleteTimeDialog dialog = new DeleteTimeDialog(DiagnoseTimeActivity.this);
                            dialog.build(count);
                            dialog.setOndeleteLisener(new DeleteTimeDialog.OndeleteLisener() {
                                @Override
                                public void delectTime() {
                                    presseds.set(moment - 1, false);
                                    view.setBackgroundResource(setbg(redId[moment - 1], false));
                                }
                            });
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Errors, cancellation and progress are ignored, so the slot stays selected.
            @Override
            public void onError(Exception e) {

            }

            @Override
            public void onCancelled() {

            }

            @Override
            public void onLoading(long count, long current) {

            }
        });
    }

    /**
     * 获取已经设置好的门诊时间
     */
    private void getData() {
        RequestInfo requestInfo = new RequestInfo();
        requestInfo.url = "https://api.example:3000/iface/token/definition/doctor";
        LogUtil.error(" get data");
        // Asks for the stored definition of type work, the same type that addData saves under.
        requestInfo.params.put("type", "work");
        requestInfo.params.put("page", page + "");

        requestInfo.headers.put("token", mainApplication.getAccount().getToken());
        httpTools.post(requestInfo, new HttpCallback() {
            @Override
            public void onStart() {

            }

            @Override
            public void onFinish() {

            }

            @Override
            public void onResult(String result) {
                LogUtil.error("onResult:" + result);
                String[] strs = null;
                try {
                    strs = parseJsonContent(result);
                    if (BaseSimpleConstants.isOK(strs[0])) {
                        // The payload is an object whose result array holds the saved record; only
                        // the first element is used, and its content field is itself a JSON string
                        // of the row list.
                        JSONObject jsonObject = new JSONObject(strs[1]);
                        JSONArray jsonArray = jsonObject.getJSONArray("result");
                        if (jsonArray.length() > 0) {
                            JSONObject allObject = jsonArray.getJSONObject(0);
                            String contentStr = allObject.getString("content");
                            List<DiagnoseContent> lists = gson.fromJson(contentStr, new TypeToken<List<DiagnoseContent>>() {
                            }.getType());
                            model.setContent(lists);
                            // The uuid is kept so that addData sends it with the next save.
                            model.setUuid(allObject.getString("uuid"));
                            setData();
                        } else {
                            // With no saved record, the screen starts from an empty grid.
                            initmodel();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Exception e) {
                LogUtil.error("onError:" + e.getMessage());
                // A network error also falls back to an empty grid; a status that is not OK, or a
                // JSONException, runs neither setData nor initmodel.
                initmodel();
            }

            @Override
            public void onCancelled() {

            }

            @Override
            public void onLoading(long count, long current) {

            }
        });
    }

    /**
     * 添加门诊时间
     */
    private void addData() {
        RequestInfo requestInfo = new RequestInfo();
        requestInfo.url = "https://api.example:3000/iface/token/definition/doctor/save";
        requestInfo.params.put("type", "work");
        // The whole grid is sent as one JSON string of the row list, the same shape that getData
        // reads back.
        String content = gson.toJson(model.getContent());
        LogUtil.error("content:" + content);
        requestInfo.params.put("content", content);
        // uuid is added only when getData loaded a saved record; a grid built by initmodel is
        // saved without it.
        if (!TextUtils.isEmpty(model.getUuid())) {
            requestInfo.params.put("uuid", model.getUuid());
        }
        requestInfo.headers.put("token", mainApplication.getAccount().getToken());
        httpTools.post(requestInfo, new HttpCallback() {
            @Override
            public void onStart() {

            }

            @Override
            public void onFinish() {

            }

            @Override
            public void onResult(String result) {
                LogUtil.error("onResult:" + result);
                String[] strs = null;
                try {
                    strs = parseJsonContent(result);
                    if (BaseSimpleConstants.isOK(strs[0])) {
                        // On success the screen closes; when the status is not OK, strs[1] is
                        // shown as the reason.
                        ToolsUtil.makeToast(DiagnoseTimeActivity.this, "设置成功");
                        ScreenManager.getScreenManager().popActivity(DiagnoseTimeActivity.this);
                    } else {
                        ToolsUtil.makeToast(DiagnoseTimeActivity.this, "设置失败," + strs[1]);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    ToolsUtil.makeToast(DiagnoseTimeActivity.this, "设置失败，请稍后重试");
                }
            }

            @Override
            public void onError(Exception e) {
                LogUtil.error("onError:" + e.getMessage());
                ToolsUtil.makeToast(DiagnoseTimeActivity.this, "设置失败，请稍后重试");
            }

            @Override
            public void onCancelled() {

            }

            @Override
            public void onLoading(long count, long current) {

            }
        });
    }

    /**
     * Builds one row per dates entry, seven in all, with all three slots false, then paints them.
     */
    private void initmodel() {
        ArrayList<DiagnoseContent> arrayList = new ArrayList<>();
        for (int i = 0; i < dates.length; i++) {
            DiagnoseContent content = new DiagnoseContent();
            List<Boolean> isExist = new ArrayList<>();
            isExist.add(false);
            isExist.add(false);
            isExist.add(false);
            content.setIsExist(isExist);
            arrayList.add(content);
        }
        model.setContent(arrayList);
        setData();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Page start and resume here pair with page end and pause in onPause for analytics.
        MobclickAgent.onPageStart(ToolsUtil.getClassName(getClass()));
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(ToolsUtil.getClassName(getClass()));
        MobclickAgent.onPause(this);
    }

    /**
     * 获取表格时间对应的实际日期
     */
    private String getAppointmentDate(int position, int moment) {
        int count = 0;
        Calendar calendar = Calendar.getInstance();
        Date time = null;
        // Each case fixes today's row: Sunday is row 6, Monday row 0, and so on to Saturday, row
        // 5; the three moment branches within a case differ only in the moment compared with
        // currentMoment.
        switch (week) {
            case Calendar.SUNDAY:
                if (moment == 1) {
                    // On Sunday every other row lies later, so count = 1 + position; for example,
                    // Monday (row 0) is 1 day ahead.
                    if (position == 6) {
                        count = currentMoment > moment ? 7 : 0;
                    } else {
                        count = 1 + position;
                    }
                } else if (moment == 2) {
                    if (position == 6) {
                        if (currentMoment > moment) {
                            count = 7;
                        } else {
                            count = 0;
                        }
                    } else {
                        count = 1 + position;
                    }
                }
                // This check is a separate if rather than an else-if, but a moment can match only
                // one of the three branches.
                if (moment == 3) {
                    if (position == 6) {
                        if (currentMoment > moment) {
                            count = 7;
                        } else {
                            count = 0;
                        }
                    } else {
                        count = 1 + position;
                    }
                }
                break;
            case Calendar.MONDAY:
                LogUtil.error("week:" + week);
                if (moment == 1) {
                    // Monday is row 0, so every later row is position days ahead; for example,
                    // Thursday (row 3) is 3 days.
                    if (position == 0) {
                        if (currentMoment > moment) {
                            count = 6 + 1;
                        } else {
                            count = 0;
                        }
                    } else {
                        count = position;
                    }
                } else if (moment == 2) {
                    if (position == 0) {
                        if (currentMoment > moment) {
                            count = 6 + 1;
                        } else {
                            count = 0;
                        }
                    } else {
                        count = position;
                    }
                } else if (moment == 3) {
                    if (position == 0) {
                        if (currentMoment > moment) {
                            count = 7;
                        } else {
                            count = 0;
                        }
                    } else {
                        count = position;
                    }
                }
                break;
            case Calendar.TUESDAY:
                if (moment == 1) {
                    // Tuesday is row 1; Monday (row 0) gives 0 + 6 = 6 days, and later rows give
                    // position - 1.
                    if (position == 1) {
                        if (currentMoment > moment) {
                            count = 6 + 1;
                        } else {
                            count = 0;
                        }
                    } else if (position < 1) {
                        count = position + 6;
                    } else {
                        count = position - 1;
                    }
                } else if (moment == 2) {
                    if (position == 1) {
                        if (currentMoment > moment) {
                            count = 6 + 1;
                        } else {
                            count = 0;
                        }
                    } else if (position < 1) {
                        count = position + 6;
                    } else {
                        count = position - 1;
                    }
                } else if (moment == 3) {
                    if (position == 1) {
                        if (currentMoment > moment) {
                            count = 6 + 1;
                        } else {
                            count = 0;
                        }
                    } else if (position < 1) {
                        count = position + 6;
                    } else {
                        count = position - 1;
                    }
                }
                break;
            case Calendar.WEDNESDAY:
                if (moment == 1) {
                    // Wednesday is row 2; rows 0 and 1 give 5 and 6 days, and later rows give
                    // position - 2.
                    if (position == 2) {
                        if (currentMoment > moment) {
                            count = 6 + 1;
                        } else {
                            count = 0;
                        }
                    } else if (position < 2) {
                        count = position - 1 + 6;
                    } else {
                        count = position - 2;
                    }
                } else if (moment == 2) {
                    if (position == 2) {
                        if (currentMoment > moment) {
                            count = 6 + 1;
                        } else {
                            count = 0;
                        }
                    } else if (position < 2) {
                        count = position - 1 + 6;
                    } else {
                        count = position - 2;
                    }
                } else if (moment == 3) {
                    if (position == 2) {
                        if (currentMoment > moment) {
                            count = 6 + 1;
                        } else {
                            count = 0;
                        }
                    } else if (position < 2) {
                        count = position - 1 + 6;
                    } else {
                        count = position - 2;
                    }
                }
                break;
            case Calendar.THURSDAY:
                if (moment == 1) {
                    // Thursday is row 3; earlier rows give position + 4, for example 4 days for
                    // Monday, and later rows give position - 3.
                    if (position == 3) {
                        if (currentMoment > moment) {
                            count = 6 + 1;
                        } else {
                            count = 0;
                        }
                    } else if (position < 3) {
                        count = position - 2 + 6;
                    } else {
                        count = position - 3;
                    }
                } else if (moment == 2) {
                    if (position == 3) {
                        if (currentMoment > moment) {
                            count = 6 + 1;
                        } else {
                            count = 0;
                        }
                    } else if (position < 3) {
                        count = position - 2 + 6;
                    } else {
                        count = position - 3;
                    }
                } else if (moment == 3) {
                    if (position == 3) {
                        if (currentMoment > moment) {
                            count = 6 + 1;
                        } else {
                            count = 0;
                        }
                    } else if (position < 3) {
                        count = position - 2 + 6;
                    } else {
                        count = position - 3;
                    }
                }
                break;
            case Calendar.FRIDAY:
                if (moment == 1) {
                    // Friday is row 4; for example, Wednesday (row 2) gives 2 - 3 + 6 = 5 days and
                    // Sunday (row 6) gives 2.
                    if (position == 4) {
                        if (currentMoment > moment) {
                            count = 6 + 1;
                        } else {
                            count = 0;
                        }
                    } else if (position < 4) {
                        count = position - 3 + 6;
                    } else {
                        count = position - 4;
                    }
                } else if (moment == 2) {
                    if (position == 4) {
                        if (currentMoment > moment) {
                            count = 6 + 1;
                        } else {
                            count = 0;
                        }
                    } else if (position < 4) {
                        count = position - 3 + 6;
                    } else {
                        count = position - 4;
                    }
                } else if (moment == 3) {
                    if (position == 4) {
                        if (currentMoment > moment) {
                            count = 6 + 1;
                        } else {
                            count = 0;
                        }
                    } else if (position < 4) {
                        count = position - 3 + 6;
                    } else {
                        count = position - 4;
                    }
                }
                break;
            case Calendar.SATURDAY:
                if (moment == 1) {
                    // Saturday is row 5; Sunday (row 6) gives 1 day and Monday (row 0) gives 0 - 4
                    // + 6 = 2.
                    if (position == 5) {
                        if (currentMoment > moment) {
                            count = 6 + 1;
                        } else {
                            count = 0;
                        }
                    } else if (position < 5) {
                        count = position - 4 + 6;
                    } else {
                        count = position - 5;
                    }
                } else if (moment == 2) {
                    if (position == 5) {
                        if (currentMoment > moment) {
                            count = 6 + 1;
                        } else {
                            count = 0;
                        }
                    } else if (position < 5) {
                        count = position - 4 + 6;
                    } else {
                        count = position - 5;
                    }
                } else if (moment == 3) {
                    if (position == 5) {
                        if (currentMoment > moment) {
                            count = 6 + 1;
                        } else {
                            count = 0;
                        }
                    } else if (position < 5) {
                        count = position - 4 + 6;
                    } else {
                        count = position - 5;
                    }
                }
                break;
        }
        // Adding days lets Calendar roll over month and year ends; the time of day stays the
        // current time.
        calendar.add(Calendar.DATE, count);
        time = calendar.getTime();
        // Only the formatted date is returned; getWorkCount sends the moment as a separate
        // parameter.
        String date = DateTimeUtil.getCurrentDate1(time);
        return date;
    }

}
