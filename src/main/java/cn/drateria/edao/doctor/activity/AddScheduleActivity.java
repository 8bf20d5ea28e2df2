/*
 * Screen for creating or editing one schedule entry. onCreate reads an optional parcelable "model"
 * extra. If it is present, the title, date and time are filled from the model's work time and its
 * users' portraits are shown. Otherwise the "date" extra gives the day and the current clock time
 * is used. The date and time pickers and the patient chooser update detailDate, detailTime and
 * chooseList. addData checks these values and posts them as one save request, sending the model's
 * uuid when editing. A successful response returns RESULT_OK with the chosen date and pops the
 * activity.
 */
package cn.drateria.edao.doctor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.drateria.edao.doctor.R;
import cn.drateria.edao.doctor.application.ParentActivity;
import cn.drateria.edao.doctor.model.PatientManagerModel;
import cn.drateria.edao.doctor.model.ScheduleModel;

import com.android.volley.ext.HttpCallback;
import com.android.volley.ext.RequestInfo;
import com.android.volley.ext.tools.BitmapTools;
import com.nigel.library.constants.BaseSimpleConstants;
import com.nigel.library.util.DateFormatUtil;
import com.nigel.library.util.LogUtil;
import com.nigel.library.util.ScreenManager;
import com.nigel.library.util.ToolsUtil;
import com.nigel.library.widget.dialog.DateDialog;
import com.umeng.analytics.MobclickAgent;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONException;

public class AddScheduleActivity extends ParentActivity implements View.OnClickListener {
    private Intent intent;
    private TextView dateView;
    private TextView timeView;
    /**
     * Stored form of the chosen day, "yyyy-MM-dd"; dateView shows the display form instead. Stays
     * null until a date is parsed or picked, which addData reports as "请选择日期".
     */
    private String detailDate;
    /**
     * Stored form of the chosen time, "HH:mm:ss"; timeView shows only "HH:mm".
     */
    private String detailTime;
    private String date;
    private TextView addPeopleView;
    private EditText titleEdit;
    private View imageParent;
    private LinearLayout scrollView;
    private EditText msgEdit;
    /**
     * Set only in onActivityResult; while null, addData sends no users parameter.
     */
    private ArrayList<PatientManagerModel> chooseList;
    private ScheduleModel scheduleModel = null;
    /**
     * True when a model extra was passed, so the commit button sends the model's uuid and the save
     * updates that entry.
     */
    private boolean isChange = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_schedule);
        intent = getIntent();
        // The presence of this extra alone decides between edit and create.
        scheduleModel = intent.getParcelableExtra("model");
        if (scheduleModel == null) {
            isChange = false;
            date = intent.getStringExtra("date");
        } else {
            isChange = true;
        }
        initTop(this);
        getTitleText().setText("新增日程");
        getCommitBtn().setText("完成");
        getCommitBtn().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isChange) {
                    addData(scheduleModel.getUuid());
                } else {
                    addData(null);
                }
            }
        });
        initTop(this);
        titleEdit = (EditText) findViewById(R.id.add_visitplan_title);
        findViewById(R.id.add_schedule_date).setOnClickListener(this);
        findViewById(R.id.add_schedule_time).setOnClickListener(this);
        findViewById(R.id.add_schedule_add).setOnClickListener(this);
        dateView = (TextView) findViewById(R.id.add_schedule_date_text);
        timeView = (TextView) findViewById(R.id.add_schedule_time_text);
        addPeopleView = (TextView) findViewById(R.id.add_schedule_add_text);

        imageParent = findViewById(R.id.add_schedule_image_parent);
        scrollView = (LinearLayout) findViewById(R.id.schedule_scroll);
        msgEdit = (EditText) findViewById(R.id.add_schedule_msg);

        if (scheduleModel == null) {
            Calendar calendar = Calendar.getInstance();
            if (!isChange) {
                try {
                    // The date extra must match "yyyy-MM-dd". If parsing throws, detailDate stays
                    // null and addData later asks the user to pick a date.
                    Date d = DateFormatUtil.parseStringToDate(date, "yyyy-MM-dd");
                    dateView.setText(DateFormatUtil.formatDateToString(d, "yyyy年MM月dd日"));
                    detailDate = date;
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
            // A new entry defaults to the current time, shown to the minute but stored to the
            // second.
            timeView.setText(DateFormatUtil.formatMsToString(calendar.getTimeInMillis(), "HH:mm"));
            detailTime = DateFormatUtil.formatMsToString(calendar.getTimeInMillis(), "HH:mm:ss");
        } else {
            titleEdit.setText(scheduleModel.getTitle());
            try {
                // The work time holds date and time together and is split into both display and
                // stored forms. If parsing fails, both stored values stay null and the save is
                // refused until the user picks them.
                Date d = DateFormatUtil.parseStringToDate(scheduleModel.getWorkTime(), "yyyy-MM-dd HH:mm:ss");
                dateView.setText(DateFormatUtil.formatDateToString(d, "yyyy年MM月dd日"));
                timeView.setText(DateFormatUtil.formatDateToString(d, "HH:mm"));
                detailDate = DateFormatUtil.formatDateToString(d, "yyyy-MM-dd");
                detailTime = DateFormatUtil.formatDateToString(d, "HH:mm:ss");
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        timeView.setOnClickListener(this);
        addPeopleView.setOnClickListener(this);

        // Existing users of an edited entry are shown as portraits only.
        if (scheduleModel != null && scheduleModel.getUsers().size() > 0) {
            imageParent.setVisibility(View.VISIBLE);
            setImage(scheduleModel.getUsers());
        } else {
            imageParent.setVisibility(View.GONE);
        }
    }

    /**
     * Appends one inflated portrait view per patient to scrollView, using the default avatar while
     * loading or on failure. chooseList is left unchanged, so these users go into the users
     * parameter only if they are chosen again.
     */
    private void setImage(List<PatientManagerModel> list) {
        BitmapTools tools = new BitmapTools(this);
        for (int i = 0; i < list.size(); i++) {
            View v = View.inflate(this, R.layout.schedule_image, null);
            ImageView image = (ImageView) v.findViewById(R.id.images);
            tools.display(image, list.get(i).getPortrait(), R.mipmap.img_default_avata);
            scrollView.addView(v);
        }
    }

    @Override
    public void onClick(View v) {
        // A fresh dialog is built on every click. Each callback gets a display string ("simple")
        // and a stored string ("detail"), which are kept in separate fields.
        DateDialog dateDialog = new DateDialog(this);
        switch (v.getId()) {
            case R.id.add_schedule_date:
                dateDialog.newDateView(0L, System.currentTimeMillis());
                dateDialog.setCallback(new DateDialog.SelectTimeCallback() {

                    @Override
                    public void select(String simple, String detail) {
                        detailDate = detail;
                        dateView.setText(simple);
                    }
                });
                break;
            case R.id.add_schedule_time:
                dateDialog.newTimeView();
                dateDialog.setCallback(new DateDialog.SelectTimeCallback() {

                    @Override
                    public void select(String simple, String detail) {
                        timeView.setText(simple);
                        detailTime = detail;
                    }
                });
                break;
            case R.id.add_schedule_add:
                Intent intent = new Intent(this, ChoosePatientActivity.class);

                // Request code 1001 is the only one onActivityResult handles.
                startActivityForResult(intent, 1001);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful return from the chooser is handled. Its "list" extra replaces
        // chooseList, and the new rows are appended after any rows already in scrollView.
        if (resultCode == RESULT_OK) {
            if (requestCode == 1001) {
                chooseList = data.getParcelableArrayListExtra("list");
                LogUtil.error("onActivityResult:" + chooseList.size());
                if (chooseList.size() > 0) {
                    imageParent.setVisibility(View.VISIBLE);
                }
                for (PatientManagerModel model : chooseList) {
                    View view = View.inflate(this, R.layout.item_add_sch_patient, null);
                    // Chosen portraits are relative paths, so the media host is prefixed before
                    // loading.
                    bitmapTools.display(view.findViewById(R.id.icon), "http://media.example/" + model.getPortrait(), R.mipmap.img_default_avata);
                    ((TextView) view.findViewById(R.id.name)).setText(model.getShowName());
                    scrollView.addView(view);
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Checks run in order: title, then date, then time. The first empty one shows a toast and
     * nothing is sent.
     */
    private void addData(String uuid) {
        String title = titleEdit.getEditableText().toString();
        if (TextUtils.isEmpty(title)) {
            ToolsUtil.makeToast(this, "请填写标题");
        } else if (TextUtils.isEmpty(detailDate)) {
            ToolsUtil.makeToast(this, "请选择日期");
        } else if (TextUtils.isEmpty(detailTime)) {
            ToolsUtil.makeToast(this, "请选择时间");
        } else {
            RequestInfo info = new RequestInfo();
            info.url = "https://api.example:3000/iface/token/user/work/save";
            info.params.put("type", "mywork");
            info.params.put("title", title);
            // The server gets date and time joined by one space, in the form "yyyy-MM-dd
            // HH:mm:ss".
            info.params.put("time", detailDate + " " + detailTime);
            // Patient uids are joined with commas and no trailing comma. For uids 7, 9 and 12 the
            // value is "7,9,12".
            StringBuffer sb = new StringBuffer();
            if (chooseList != null && chooseList.size() > 0) {
                for (int i = 0; i < chooseList.size(); i++) {
                    sb.append(chooseList.get(i).getUid());
                    if (i < chooseList.size() - 1) {
                        sb.append(",");
                    }
                }

                info.params.put("users", sb.toString());
            }
            String msg = msgEdit.getEditableText().toString();
            if (!TextUtils.isEmpty(msg)) {
                info.params.put("des", msg);
            }
            // Only an edit passes a uuid. Without it the server receives a new entry.
            if (!TextUtils.isEmpty(uuid)) {
                info.params.put("uuid", uuid);
            }
            info.headers.put("token", mainApplication.getAccount().getToken());
            httpTools.post(info, new HttpCallback() {
                public void onError(Exception e) {
                    LogUtil.error("addData onError:" + e.getMessage());
                };

                public void onCancelled() {
                };

                public void onLoading(long count, long current) {
                };

                public void onResult(String results) {
                    LogUtil.error("addData onResult:" + results);
                    try {
                        // The first element of the parsed response is the status. On success the
                        // caller gets back the saved day, for example to refresh that date. On any
                        // other status the screen stays open with no message.
                        if (BaseSimpleConstants.isOK(parseJsonContent(results)[0])) {
                            Intent intent = new Intent();
                            intent.putExtra("date", detailDate);
                            setResult(RESULT_OK, intent);
                            ScreenManager.getScreenManager().popActivity(AddScheduleActivity.this);

                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                };

                // The loading dialog shown in onStart is closed here whether the request succeeded
                // or failed.
                public void onFinish() {
                    spotsDialog.cancel();
                };

                public void onStart() {
                    spotsDialog.show();
                };
            });

        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Page tracking is started here and ended in onPause, using the same class name so the two
        // calls match.
        MobclickAgent.onPageStart(ToolsUtil.getClassName(getClass()));
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(ToolsUtil.getClassName(getClass()));
        MobclickAgent.onPause(this);
    }

}
