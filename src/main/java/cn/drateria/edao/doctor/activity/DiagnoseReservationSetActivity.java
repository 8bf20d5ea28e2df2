/*
 * Lets the doctor set how many outpatient reservations are accepted per day, with a switch to turn
 * reservations off. The screen starts from the limit cached on the application's user model, and
 * the seek bar drives the count label. The commit button posts the chosen limit. On success the
 * cached value is updated and the screen is closed.
 */
package cn.drateria.edao.doctor.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import cn.drateria.edao.doctor.R;
import cn.drateria.edao.doctor.application.ParentActivity;

import com.android.volley.ext.HttpCallback;
import com.android.volley.ext.RequestInfo;
import com.nigel.library.constants.BaseSimpleConstants;
import com.nigel.library.util.LogUtil;
import com.nigel.library.util.ScreenManager;
import com.nigel.library.util.ToolsUtil;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;

/**
 *设置门诊预约
 */
public class DiagnoseReservationSetActivity extends ParentActivity
{
    /**
     * Label mirroring the seek bar value with a 人 suffix.
     */
    private TextView count;
    private ToggleButton mTogBtn;//开关
    private SeekBar seekBar;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reservation_setting);
        initTop(this);
        getCommitBtn().setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                commit();
            }
        });
        getTitleText().setText("设置预约");
        count = (TextView) findViewById(R.id.reservation_count);
        mTogBtn = (ToggleButton) findViewById(R.id.reservation_switch);
        seekBar = (SeekBar) findViewById(R.id.reservation_progress);
        // Keeps the label in step with every progress change, whether it comes from the user or
        // from setProgress.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                count.setText(progress + "人");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {

            }
        });
        LogUtil.error("人数  progress:" + mainApplication.getBaseUserModel().getOfflineMax());
        // The label is set here and again by setProgress, which fires onProgressChanged when the
        // value differs from the current one. A stored limit of 0 leaves the switch off.
        count.setText(mainApplication.getBaseUserModel().getOfflineMax() + "人");
        seekBar.setProgress(mainApplication.getBaseUserModel().getOfflineMax());
        mTogBtn.setChecked(mainApplication.getBaseUserModel().getOfflineMax() > 0);
    }

    /**
     * Sends the limit as a string parameter with the token header. With the switch on and the bar
     * at 8, max is 8. With the switch off, max is 0 whatever the bar shows, which is why onCreate
     * reads a limit of 0 as off.
     */
    private void commit()
    {
        final int max = mTogBtn.isChecked() ? seekBar.getProgress() : 0;//关闭预约即每日0人

        RequestInfo info = new RequestInfo();
        info.url = "https://api.example:3000/iface/token/user/offline/max";
        info.params.put("max", max + "");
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
                LogUtil.error("onResult:" + string);
                try
                {
                    String[] strs = parseJsonContent(string);
                    if (BaseSimpleConstants.isOK(strs[0]))
                    {
                        // The cached user model is updated only after the server accepts the
                        // value, so reopening the screen shows the saved limit. The activity is
                        // then popped from the screen stack.
                        mainApplication.getBaseUserModel().setOfflineMax(max);
                        ToolsUtil.makeToast(DiagnoseReservationSetActivity.this, "设置成功");
                        ScreenManager.getScreenManager().popActivity(DiagnoseReservationSetActivity.this);
                    } else
                    {
                        // On a non-OK status, the payload at index 1 is shown as the reason for
                        // the failure.
                        ToolsUtil.makeToast(DiagnoseReservationSetActivity.this, "设置失败," + strs[1]);
                    }
                } catch (JSONException e)
                {
                    e.printStackTrace();
                    // A reply that cannot be parsed and a network error both show the same retry
                    // message.
                    ToolsUtil.makeToast(DiagnoseReservationSetActivity.this, "设置失败，请稍后重试");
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
                LogUtil.error("onError:" + e.getMessage());
                ToolsUtil.makeToast(DiagnoseReservationSetActivity.this, "设置失败，请稍后重试");
            }
        });
    }

    @Override
    public void onResume()
    {
        super.onResume();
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
