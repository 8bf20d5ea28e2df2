/*
 * Loads and edits one free-text record for a patient: a condition description when the "type"
 * extra is 0, a diagnosis record when it is 1. onCreate reads type, patientModel and uid from the
 * intent, builds the 140-character editor, then calls the matching get method to prefill the field
 * from the server. The commit button sends the edited text through the matching add method. All
 * four requests post uid, the patient's uuid as familyId and the account token. They share the
 * spotsDialog progress indicator and the editText field, and a successful save pops this screen.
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
import cn.drateria.edao.doctor.model.PatientModel;

import com.android.volley.ext.HttpCallback;
import com.android.volley.ext.RequestInfo;
import com.nigel.library.constants.BaseSimpleConstants;
import com.nigel.library.util.LogUtil;
import com.nigel.library.util.ScreenManager;
import com.nigel.library.util.ToolsUtil;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @Title: AddDiagnoseActivity.java
 * @Description: 添加病情描述/诊断记录
 */
public class AddDiagnoseActivity extends ParentActivity {
    /**
     * Character limit used by the TextWatcher both to cut input and to build the counter text, so
     * changing it changes both the cap and the "n/140" display.
     */
    private int count = 140;
    private EditText editText;
    private TextView countText;
    private Intent intent;
    /**
     * Read once in onCreate with a default of 0. Any value other than 0 or 1 leaves the title
     * unset, skips the initial load and makes the commit button do nothing.
     */
    private int type;// 0代表病情描述，1 代表诊断
    /**
     * Must be present in the intent, because every request dereferences it for getUuid to fill
     * familyId.
     */
    private PatientModel patientModel;
    private String uid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_addfastreply);
        intent = getIntent();
        type = intent.getIntExtra("type", 0);
        patientModel = intent.getParcelableExtra("model");
        uid = intent.getStringExtra("uid");
        initTop(this);
        if (type == 0) {
            getTitleText().setText("病情描述");
        } else if (type == 1) {
            getTitleText().setText("诊断记录");
        }
        TextView commit = getCommitBtn();
        // The listener reads editText only when clicked, and clicks arrive after onCreate returns,
        // so it is fine that editText is assigned further down.
        commit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String content = editText.getEditableText().toString();
                // TextUtils.isEmpty only rejects a zero-length string, so whitespace-only text
                // such as "   " is still submitted.
                if (TextUtils.isEmpty(content)) {
                    ToolsUtil.makeToast(AddDiagnoseActivity.this, "内容为空");
                } else {
                    if (type == 0) {
                        addDataDes(content);
                    } else if (type == 1) {
                        addDataRecode(content);
                    }
                }
            }
        });

        editText = (EditText) findViewById(R.id.addfastreplay_edit);
        editText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // 超出字数上限时截断，否则刷新计数
                if (s.toString().length() > AddDiagnoseActivity.this.count) {
                    s.replace(AddDiagnoseActivity.this.count, s.length(), "");
                } else {
                    countText.setText(s.length() + "/" + AddDiagnoseActivity.this.count);
                }
            }
        });
        // Must be bound before the load request below, because a prefilled result calls setText
        // and fires the watcher that writes to countText.
        countText = (TextView) findViewById(R.id.addfastreplay_count);
        countText.setText("0/" + count);
        // Prefills the editor with the stored text, so a save replaces the existing record rather
        // than appending to it.
        if (type == 0) {
            getDataDes();
        } else if (type == 1) {
            getDataRecode();
        }
    }

    /**
     * @Title: addDataRecode
     * @Description: 添加诊断记录
     */
    private void addDataRecode(String msg) {
        // Posts the edited text under the "diagnose" key. On an OK status it closes the screen and
        // shows a success toast; otherwise it shows the server's message. A JSON parse failure or
        // a network error shows a generic retry toast and leaves the screen open.
        RequestInfo requestInfo = new RequestInfo();
        requestInfo.url = "https://api.example:3000/iface/token/user/relation/diagnose/save";
        requestInfo.params.put("uid", uid);
        requestInfo.params.put("familyId", patientModel.getUuid());
        requestInfo.params.put("diagnose", msg);
        requestInfo.headers.put("token", mainApplication.getAccount().getToken());
        httpTools.post(requestInfo, new HttpCallback() {
            @Override
            public void onStart() {
                // spotsDialog is shared by every request in this class: onStart shows it and
                // onFinish cancels it.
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
                    // parseJsonContent yields a status in strs[0], which isOK tests, and a message
                    // or payload in strs[1], which is shown here when saving fails.
                    String[] strs = parseJsonContent(s);
                    if (BaseSimpleConstants.isOK(strs[0])) {
                        ScreenManager.getScreenManager().popActivity(AddDiagnoseActivity.this);
                        ToolsUtil.makeToast(AddDiagnoseActivity.this, "发表成功");
                    } else {
                        ToolsUtil.makeToast(AddDiagnoseActivity.this, "发表失败：" + strs[1]);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    ToolsUtil.makeToast(AddDiagnoseActivity.this, "发表失败,请稍后重试");
                }
            }

            @Override
            public void onError(Exception e) {
                LogUtil.error("onError:" + e.getMessage());
                ToolsUtil.makeToast(AddDiagnoseActivity.this, "发表失败,请稍后重试");
            }

            @Override
            public void onCancelled() {

            }
        });
    }

    /**
     * @Title: addDataDes
     * @Description: 添加病情描述
     */
    private void addDataDes(String msg) {
        // Same flow as addDataRecode, but the text goes under "des" to the description save
        // endpoint. The success toast is shown before the screen is popped.
        RequestInfo requestInfo = new RequestInfo();
        requestInfo.url = "https://api.example:3000/iface/token/user/relation/des/save";
        LogUtil.error(uid + ";" + patientModel.getUuid() + ";" + msg);
        requestInfo.params.put("uid", uid);
        requestInfo.params.put("familyId", patientModel.getUuid());
        requestInfo.params.put("des", msg);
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
                        ToolsUtil.makeToast(AddDiagnoseActivity.this, "发表成功");
                        ScreenManager.getScreenManager().popActivity(AddDiagnoseActivity.this);

                    } else {
                        ToolsUtil.makeToast(AddDiagnoseActivity.this, "发表失败：" + strs[1]);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    ToolsUtil.makeToast(AddDiagnoseActivity.this, "发表失败,请稍后重试");
                }
            }

            @Override
            public void onError(Exception e) {
                ToolsUtil.makeToast(AddDiagnoseActivity.this, "发表失败,请稍后重试");
                LogUtil.error("onError:" + e.getMessage());
            }

            @Override
            public void onCancelled() {

            }
        });
    }

    /**
     * @Title: getDataRecode
     * @Description: 获取诊断记录
     */
    private void getDataRecode() {
        // Fetches the current diagnosis and writes it into editText. A non-OK status leaves the
        // field untouched, and a network error is only logged.
        RequestInfo requestInfo = new RequestInfo();
        requestInfo.url = "https://api.example:3000/iface/token/user/relation/diagnose";
        requestInfo.params.put("uid", uid);
        requestInfo.params.put("familyId", patientModel.getUuid());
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
                        // On success strs[1] holds a JSON object. getString throws JSONException
                        // if the "diagnose" key is absent, and the catch block then clears the
                        // field.
                        JSONObject jsonObject = new JSONObject(strs[1]);
                        String string = jsonObject.getString("diagnose");
                        // Android's JSONObject.getString returns a JSON null as the text "null",
                        // so that value is treated like an empty record and does not appear as a
                        // literal word in the editor.
                        if (TextUtils.isEmpty(string) || string.equals("null")) {
                            editText.setText("");
                        } else {
                            editText.setText(string);
                        }
                    }
                } catch (JSONException e) {
                    LogUtil.error(e.getMessage());
                    editText.setText("");
                }
            }

            @Override
            public void onError(Exception e) {
                LogUtil.error("onError:" + e.getMessage());
            }

            @Override
            public void onCancelled() {

            }
        });
    }

    /**
     * @Title: getDataDes
     * @Description: 获取病情描述
     */
    private void getDataDes() {
        // Mirror of getDataRecode for the description, reading the "des" key from the payload.
        RequestInfo requestInfo = new RequestInfo();
        requestInfo.url = "https://api.example:3000/iface/token/user/relation/des";
        LogUtil.error(uid + ";" + patientModel.getUuid());
        requestInfo.params.put("uid", uid);
        requestInfo.params.put("familyId", patientModel.getUuid());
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
                        JSONObject jsonObject = new JSONObject(strs[1]);
                        String string = jsonObject.getString("des");
                        if (TextUtils.isEmpty(string) || string.equals("null")) {
                            editText.setText("");
                        } else {
                            editText.setText(string);
                        }
                    }
                } catch (JSONException e) {
                    LogUtil.error(e.getMessage());
                    editText.setText("");
                }
            }

            @Override
            public void onError(Exception e) {
                LogUtil.error("onError:" + e.getMessage());
            }

            @Override
            public void onCancelled() {

            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // MobclickAgent page and session tracking must be paired: onPageStart/onResume here are
        // balanced by onPageEnd/onPause in onPause.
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
