/*
 * Lets a doctor edit one free-text profile field, saves it to the server and returns the new text
 * to the caller. The "type" extra picks the title, the character cap (140 for type 0, 500 for
 * types 1 to 3) and which request parameter carries the text. The "string" extra pre-fills the
 * box. A TextWatcher enforces the cap and keeps the counter label in step. The commit button sends
 * the box's text through addData, and RESULT_OK is set only after the server accepts it.
 */
package cn.drateria.edao.doctor.activity;

import android.app.Activity;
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

import com.android.volley.ext.HttpCallback;
import com.android.volley.ext.RequestInfo;
import com.nigel.library.constants.BaseSimpleConstants;
import com.nigel.library.util.LogUtil;
import com.nigel.library.util.ScreenManager;
import com.nigel.library.util.ToolsUtil;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;

public class UserMangerEditActivity extends ParentActivity {

    /**
     * 字数上限
     */
    private int count = 140;
    /**
     * 字数显示
     */
    private TextView countText;
    /**
     * 内容输入框
     */
    private EditText editText;
    /**
     * Text the screen opened with; addData compares against it to skip saving when nothing
     * changed.
     */
    private String stringBegin;
    /**
     * The launching intent, reused as the result intent, so the caller gets back its own extras
     * plus the updated "string".
     */
    private Intent intent;
    private int type;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_addfastreply);
        intent = getIntent();
        stringBegin = intent.getStringExtra("string");
        type = intent.getIntExtra("type", -1);

        String text = "编辑";
        if (type == 0) {
            text = "我的擅长";
            count = 140;
        } else if (type == 1) {
            text = "个人简介";
            count = 500;
        } else if (type == 2) {
            text = "学术研究成果和获奖介绍";
            count = 500;
        } else if (type == 3) {
            text = "教育背景";
            count = 500;
        } else {
            // finish() only schedules the close, so the setup below still runs on this pass.
            finish();
        }

        initTop(this);
        getTitleText().setText(text);

        // 提交
        TextView commit = getCommitBtn();
        // The listener reads editText when tapped, and editText is assigned just below, so it is
        // set by the time any tap arrives.
        commit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String content = editText.getEditableText().toString();
                addData(content);
            }
        });

        editText = (EditText) findViewById(R.id.addfastreplay_edit);
        editText.setHint("请输入内容");
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Truncation example: with a cap of 140 and 150 characters pasted, the characters
                // from index 140 to the end are removed. That edit fires this callback again at
                // exactly 140 characters, which falls to the else branch and shows 140/140.
                if (editable.toString().length() > UserMangerEditActivity.this.count) {
                    editable.replace(UserMangerEditActivity.this.count, editable.length(), "");
                } else {
                    countText.setText(editable.length() + "/" + UserMangerEditActivity.this.count);
                }
            }
        });

        // countText has to be looked up before the prefill below, because editText.setText fires
        // the watcher, which writes to countText.
        countText = (TextView) findViewById(R.id.addfastreplay_count);
        countText.setText("0/" + count);
        if (!TextUtils.isEmpty(stringBegin)) {
            editText.setText(stringBegin);
            // Repeats what the watcher has already shown; for a 20-character prefill under a 500
            // cap, both show 20/500.
            countText.setText(stringBegin.length() + "/" + count);
        }
    }

    /**
     * 保存编辑内容
     *
     * @param content
     */
    private void addData(final String content) {
        RequestInfo info = new RequestInfo();
        info.url = "https://api.example:3000/iface/token/doctor/expand/save";
        // Empty text, or text identical to the starting value, closes the screen with no request
        // and no result set, so the caller gets Android's default cancelled result.
        if (TextUtils.isEmpty(content) || content.equals(stringBegin)) {
            ScreenManager.getScreenManager().popActivity(this);
        } else {
            // Exactly one field is sent per type: 0 specialize, 1 des, 2 dissertation, 3
            // education.
            if (type == 0) {
                info.params.put("specialize", TextUtils.isEmpty(content) ? "" : content);
            } else if (type == 1) {
                info.params.put("des", TextUtils.isEmpty(content) ? "" : content);
            } else if (type == 2) {
                info.params.put("dissertation", TextUtils.isEmpty(content) ? "" : content);
            } else if (type == 3) {
                info.params.put("education", TextUtils.isEmpty(content) ? "" : content);
            }
            // The save endpoint sits under the token path, so the logged-in account's token goes
            // in the header.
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
                        // On success the saved text is put back under "string" so the caller can
                        // show it without reloading. Otherwise the server's message in element 1
                        // is toasted and the screen stays open for another try.
                        if (BaseSimpleConstants.isOK(strs[0])) {
                            ToolsUtil.makeToast(UserMangerEditActivity.this, "设置成功");
                            intent.putExtra("string", content);
                            UserMangerEditActivity.this.setResult(Activity.RESULT_OK, intent);
                            ScreenManager.getScreenManager().popActivity(UserMangerEditActivity.this);
                        } else {
                            ToolsUtil.makeToast(UserMangerEditActivity.this, strs[1]);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // A response that cannot be parsed is reported with a toast, and the
                        // screen stays open.
                        ToolsUtil.makeToast(UserMangerEditActivity.this, "解析错误，设置失败");
                    }
                }

                @Override
                public void onCancelled() {
                }

                @Override
                public void onError(Exception e) {
                    LogUtil.error("onError:" + e.getMessage());
                    ToolsUtil.makeToast(UserMangerEditActivity.this, "解析错误，请稍后重试");
                }

                @Override
                public void onLoading(long count, long current) {
                }
            });
        }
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
