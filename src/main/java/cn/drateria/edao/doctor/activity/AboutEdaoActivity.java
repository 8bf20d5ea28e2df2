/*
 * Shows an about screen with the app version, a feedback entry, an optional update check and a
 * call-service row. onCreate sets the layout and the shared top bar from ParentActivity, then
 * initView binds the rows, and onClick routes taps by view id. The update row is clickable only
 * when the application object holds an UpdateModel, and that same model feeds the UpdateAPPDialog.
 * onResume and onPause pair Umeng page start and end calls so each visit to this screen is timed.
 */
package cn.drateria.edao.doctor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.drateria.edao.doctor.R;
import cn.drateria.edao.doctor.application.ParentActivity;
import cn.drateria.edao.doctor.constants.keeper.APPConstants;

import com.nigel.library.util.IntentUtil;
import com.nigel.library.util.PhoneMsgUtil;
import com.nigel.library.util.ToolsUtil;
import com.nigel.library.widget.dialog.UpdateAPPDialog;
import com.nigel.library.widget.dialog.UpdateModel;
import com.umeng.analytics.MobclickAgent;

public class AboutEdaoActivity extends ParentActivity implements View.OnClickListener, UpdateAPPDialog.UpdateCallback {

    private RelativeLayout statement,

    useHelp,

    aboutUs,

    feedback,

    checkUpdate;

    /**
     * Shows the installed version name, with an update marker appended when an update model is
     * present.
     */
    private TextView currentCode;

    @Override

    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_about_edao);

        initTop(this);

        getTitleText().setText("关于e道健康");

        // The about screen has nothing to submit, so the shared commit button is hidden.
        getCommitBtn().setVisibility(View.GONE);

        initView();

    }

    private void initView() {

        statement = (RelativeLayout) findViewById(R.id.statement);

        useHelp = (RelativeLayout) findViewById(R.id.use_help);

        aboutUs = (RelativeLayout) findViewById(R.id.about_us);

        feedback = (RelativeLayout) findViewById(R.id.feedback);

        feedback.setOnClickListener(this);

        checkUpdate = (RelativeLayout) findViewById(R.id.check_update);

        currentCode = (TextView) findViewById(R.id.current_code);

        // Only a known update gives the row a listener, so onClick never reaches check_update
        // while the model is null.
        if (mainApplication.getUpdateModel() != null) {

            checkUpdate.setOnClickListener(this);

            currentCode.setText("当前版本 " + new PhoneMsgUtil(this).getAppVersionName(this) + "      有更新");

        } else {

            currentCode.setText("当前版本 " + new PhoneMsgUtil(this).getAppVersionName(this));

        }

        findViewById(R.id.call_service).setOnClickListener(this);

    }

    @Override

    public void onClick(View v) {

        int id = v.getId();

        switch (id) {

            case R.id.feedback:

                Intent intent = new Intent(this, FeedBackActivity.class);

                startActivity(intent);

                break;

            case R.id.check_update:

                UpdateAPPDialog updateAPPDialog = new UpdateAPPDialog(this);

                updateAPPDialog.setUpdateCallback(this);

                // Builds the dialog from the same model checked in initView, with downloads going
                // to the path from APPConstants and this activity as the callback.
                updateAPPDialog.buildDialog(mainApplication.getUpdateModel(), "http://files.example/apk/doctor.apk", new APPConstants(this).APP_DOWNLOAD_PATH());

                break;


            case R.id.call_service:

                // Opens the phone dialer through IntentUtil with the fixed service number.
                IntentUtil.intentToPhone(this, "000-00000000");

                break;

        }

    }

    @Override

    public void cancel(UpdateModel updateModel) {

    }

    @Override

    public void onResume() {

        super.onResume();

        // Page start is logged before the session resume, and page end before the session pause,
        // so the page timing sits inside the session calls.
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
