/*
 * Shows one schedule entry received under "model": its title, a reformatted time, an optional note
 * and one row per linked patient. The top button sends a delete request for the entry's uuid. On
 * success the same model goes back as a RESULT_OK result under "model", the key ScheduleActivity's
 * 1002 branch reads, and the screen closes; on failure it shows a toast and stays open.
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
import cn.drateria.edao.doctor.model.PatientManagerModel;
import cn.drateria.edao.doctor.model.ScheduleModel;

import com.android.volley.ext.HttpCallback;
import com.android.volley.ext.RequestInfo;
import com.nigel.library.constants.BaseSimpleConstants;
import com.nigel.library.util.DateFormatUtil;
import com.nigel.library.util.LogUtil;
import com.nigel.library.util.ScreenManager;
import com.nigel.library.util.ToolsUtil;
import com.umeng.analytics.MobclickAgent;

import java.text.ParseException;
import java.util.List;

import org.json.JSONException;

public class ScheduleDetailActivity extends ParentActivity {

    /**
     * Entry from the starting intent; read again at delete time for its uuid and sent back as the
     * result.
     */
    private ScheduleModel model;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_schedule_detail);
        initTop(this);
        getTitleText().setText("日程安排");
        getCommitBtn().setText("删除");
        getCommitBtn().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // model is read when the button is clicked, so the assignment further down in
                // onCreate is already done.
                delData(model.getUuid());
            }
        });
        //点击item传过来的数据，目的页面进行显示
        model = getIntent().getParcelableExtra("model");

        ((TextView) findViewById(R.id.add_visitplan_title)).setText(model.getTitle());//日程标题
        try {
            // The stored "yyyy-MM-dd HH:mm:ss" time is shown in a Chinese day-and-minute pattern;
            // if parsing fails the time view keeps its layout text.
            String time = DateFormatUtil.formatDateToString(DateFormatUtil.parseStringToDate(model.getWorkTime(),
                    "yyyy-MM-dd HH:mm:ss"), "yyyy年MM月dd日  HH:mm");
            ((TextView) findViewById(R.id.add_schedule_date_text)).setText(time);//设置时间
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // The note is set only when present, so an empty note leaves the layout's default text.
        if (!TextUtils.isEmpty(model.getDes())) {
            ((TextView) findViewById(R.id.add_schedule_msg)).setText(model.getDes());//设置备注
        }
        //显示关联的患者
        LinearLayout scrollView = (LinearLayout) findViewById(R.id.schedule_scroll);
        View scrollParent = findViewById(R.id.add_schedule_image_parent);
        List<PatientManagerModel> patientModel = model.getUsers();
        // A null or empty patient list hides the whole section instead of leaving an empty strip.
        if (patientModel != null &&  patientModel.size() > 0) {
            LogUtil.error("patientModel.s=" + patientModel.size());
            LogUtil.error("准备设置图片");
            scrollParent.setVisibility(View.VISIBLE);//显示父控件
            // Cleared first so the rows added below are the only children.
            scrollView.removeAllViews();
            for (int i = 0; i < patientModel.size(); i++) {
                View view = View.inflate(this, R.layout.item_add_sch_patient, null);//不需要加载到某个父控件，所有给null
                // The portrait path is prefixed with a fixed image host, with the default avatar
                // as placeholder.
                bitmapTools.display(view.findViewById(R.id.icon), "http://oss.example/" + patientModel.get(i).getPortrait(), R.mipmap.img_default_avata);
                ((TextView) view.findViewById(R.id.name)).setText(patientModel.get(i).getShowName());
                scrollView.addView(view);
            }
        } else {
            //多余的部分通过设置父控件的隐藏而隐藏
            scrollParent.setVisibility(View.GONE);
        }
    }

    /** 删除数据 */
    private void delData(String uuid) {
        RequestInfo info = new RequestInfo();
        info.url = "https://api.example:3000/iface/token/user/work/del";
        info.params.put("uuid", uuid);
        info.headers.put("token", mainApplication.getAccount().getToken());
        httpTools.post(info, new HttpCallback() {
            @Override
            public void onStart() {
                // The progress dialog covers the request; onFinish cancels it.
                spotsDialog.show();
            }

            @Override
            public void onFinish() {
                spotsDialog.cancel();
            }

            @Override
            public void onResult(String string) {
                LogUtil.error("onResult:" + string);
                try {
                    String[] strings = parseJsonContent(string);
                    // On OK the model goes back to the caller and this activity is popped from the
                    // screen manager's stack.
                    if (BaseSimpleConstants.isOK(strings[0])) {
                        ToolsUtil.makeToast(ScheduleDetailActivity.this, "删除成功!");
                        Intent intent = new Intent();
                        intent.putExtra("model", model);
                        setResult(RESULT_OK, intent);
                        ScreenManager.getScreenManager().popActivity(ScheduleDetailActivity.this);
                    } else {
                        // The server's payload text is appended to the failure toast; the screen
                        // stays open so the user can retry.
                        ToolsUtil.makeToast(ScheduleDetailActivity.this, "删除失败!" + strings[1]);
                    }
                } catch (JSONException e) {
                    ToolsUtil.makeToast(ScheduleDetailActivity.this, "解析错误，删除失败!");
                }
            }

            @Override
            public void onError(Exception e) {
                LogUtil.error("onError:" + e.getMessage());
                // Network errors show a generic retry toast and keep the screen open.
                ToolsUtil.makeToast(ScheduleDetailActivity.this, "出错了，请稍后重试！");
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
        super.onResume();
        // 友盟统计
        MobclickAgent.onPageStart(ToolsUtil.getClassName(getClass()));
        MobclickAgent.onResume(this);
    }

    // 友盟统计,手动统计页面
    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(ToolsUtil.getClassName(getClass()));
        MobclickAgent.onPause(this);
    }
}
