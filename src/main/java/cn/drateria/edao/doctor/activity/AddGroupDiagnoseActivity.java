/*
 * Collects a diagnosis result and closes a group consultation with it. The DiagnoseModel from the
 * "model" extra supplies the session id and consultation uuid. The commit button sends the
 * non-empty text through closeChat. When the server answers OK, intentTo returns RESULT_OK with an
 * "isClose" flag and closes the screen. Failures show a toast and leave the screen open so the
 * doctor can retry.
 */
package cn.drateria.edao.doctor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.drateria.edao.doctor.R;
import cn.drateria.edao.doctor.application.ParentActivity;
import cn.drateria.edao.doctor.model.DiagnoseModel;

import com.android.volley.ext.HttpCallback;
import com.android.volley.ext.RequestInfo;
import com.nigel.library.constants.BaseSimpleConstants;
import com.nigel.library.util.LogUtil;
import com.nigel.library.util.ScreenManager;
import com.nigel.library.util.ToolsUtil;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;

/**
 * @Title: AddGroupDiagnoseActivity.java
 * @Description: 填写诊断结果并关闭会诊
 */
public class AddGroupDiagnoseActivity extends ParentActivity {
    private EditText editText;
    private TextView countText;
    private Intent intent;
    private DiagnoseModel model;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_addfastreply);
        intent = getIntent();
        model = intent.getParcelableExtra("model");
        initTop(this);
        getTitleText().setText("关闭会诊");
        TextView commit = getCommitBtn();
        commit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String content = editText.getEditableText().toString();
                if (TextUtils.isEmpty(content)) {
                    ToolsUtil.makeToast(AddGroupDiagnoseActivity.this, "内容为空");
                } else {
                    closeChat(content);
                }
            }
        });

        editText = (EditText) findViewById(R.id.addfastreplay_edit);
        // Reuses the quick-reply layout, so the hint is overridden here to ask for the diagnosis
        // result.
        editText.setHint("请输入诊断结果");
        editText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Unlike the other editors there is no length cap; the counter shows only the
                // current length, e.g. "37".
                countText.setText(s.length() + "");
            }
        });
        // Bound before onCreate returns, which is before any typing can fire the watcher that
        // writes to it.
        countText = (TextView) findViewById(R.id.addfastreplay_count);
        countText.setText("0");
    }

    private void intentTo() {
        // The flag is stored as the string "true", not a boolean, so the receiver must read it
        // with getStringExtra.
        intent.putExtra("isClose", "true");
        setResult(RESULT_OK, intent);
        ScreenManager.getScreenManager().popActivity(activity);
    }

    /**
     * @Title: closeChat
     * @Description: 关闭会话
     */
    private void closeChat(final String content) {
        RequestInfo requestInfo = new RequestInfo();
        requestInfo.url = "https://api.example:3000/iface/token/message/consultation/close";
        // The consultation is identified by sessionid plus the uuid taken from
        // getConsultationPorject, and the typed text is sent as result.
        requestInfo.params.put("sessionid", model.getSessionid());
        requestInfo.params.put("result", content);
        requestInfo.params.put("uuid", model.getConsultationPorject());
        LogUtil.error(" model.getConsultationPorject():=" + model.getConsultationPorject());
        requestInfo.headers.put("token", mainApplication.getAccount().getToken());
        httpTools.post(requestInfo, new HttpCallback() {
            @Override
            public void onStart() {
                spotsDialog.show();
            }

            @Override
            public void onFinish() {
                spotsDialog.cancel();
            }

            @Override
            public void onLoading(long count, long current) {

            }

            @Override
            public void onResult(String s) {
                LogUtil.error("onResult:" + s);
                try {
                    String[] strs = parseJsonContent(s);
                    if (BaseSimpleConstants.isOK(strs[0])) {
                        ToolsUtil.makeToast(AddGroupDiagnoseActivity.this, "关闭成功");
                        intentTo();
                    } else {
                        // The server's own message in strs[1] is shown as-is, and the screen stays
                        // open for another attempt.
                        ToolsUtil.makeToast(AddGroupDiagnoseActivity.this, strs[1]);
                    }
                } catch (JSONException e) {
                    LogUtil.error(e.getMessage());
                    ToolsUtil.makeToast(AddGroupDiagnoseActivity.this, "关闭失败");
                }
            }

            @Override
            public void onError(Exception e) {
                LogUtil.error("onError:" + e.getMessage());
                ToolsUtil.makeToast(AddGroupDiagnoseActivity.this, "关闭失败");
            }

            @Override
            public void onCancelled() {

            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(ToolsUtil.getClassName(this.getClass()));
        MobclickAgent.onResume(this);

    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(ToolsUtil.getClassName(this.getClass()));
        MobclickAgent.onPause(this);

    }
}
