/*
 * Asks the doctor to confirm closing a consultation, then posts the session id, with the token as
 * a header, to the close endpoint. A progress spinner covers the request, and the confirmation
 * dialog is dismissed when the request finishes. The outcome reaches the caller as true or false
 * through Callback. setCallback has to be called before a response arrives, because every result
 * path calls the callback without checking it.
 */
package cn.drateria.edao.doctor.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import cn.drateria.edao.doctor.R;
import cn.drateria.edao.doctor.application.ParentActivity;

import com.android.volley.ext.HttpCallback;
import com.android.volley.ext.RequestInfo;
import com.android.volley.ext.tools.HttpTools;
import com.nigel.library.constants.BaseSimpleConstants;
import com.nigel.library.util.LogUtil;
import com.nigel.library.util.ToolsUtil;
import com.nigel.library.widget.dialog.DialogUtil;
import com.nigel.library.widget.dialog.progress.SpotsDialog;

import org.json.JSONException;

/**
 * 关闭问诊对话框
 */
public class CloseChatDialog {

    private Dialog dialog;
    private Context context;
    /**
     * Progress spinner shown from the request's start until its finish.
     */
    private final SpotsDialog spotsDialog;
    private Callback callback;

    public CloseChatDialog(Context context) {
        spotsDialog = new SpotsDialog(context);
        this.context = context;
    }

    /**
     * Reuses the dialog_addblack layout with replaced text. The commit button sends the close
     * request, while cancel only dismisses.
     */
    public Dialog build(final String sessionId, final String token) {
        View view = View.inflate(context, R.layout.dialog_addblack, null);
        TextView textView = (TextView) view.findViewById(R.id.addblack_edit);
        textView.setText("请您在关闭问诊前确定患者已得到完善的问诊服务!");
        View btn = view.findViewById(R.id.adddblack_btn_commit);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeChat(sessionId, token);
            }
        });
        view.findViewById(R.id.adddblack_btn_cancel)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
        dialog = DialogUtil.buildSettingDialog(context, "",
                view, false, DialogUtil.LocationType.CENTER, 0, true);
        dialog.show();
        return dialog;
    }


    /**
     * 结束问诊
     *
     * @param sessionId
     * @param token
     */
    private void closeChat(String sessionId, String token) {
        // sessionid travels as a form parameter and token as a header. The result reaches the
        // caller only through callback.
        RequestInfo requestInfo = new RequestInfo();
        requestInfo.url = "https://api.example:3000/iface/token/message/shortcut/close";
        requestInfo.params.put("sessionid", sessionId);
        requestInfo.headers.put("token", token);
        HttpTools httpTools = new HttpTools(context);
        httpTools.post(requestInfo, new HttpCallback() {


            @Override
            public void onStart() {
                spotsDialog.show();
            }

            @Override
            public void onFinish() {
                spotsDialog.dismiss();
                // Closing the confirmation here makes it disappear after the spinner, whether the
                // request succeeded or failed.
                dialog.dismiss();
            }

            @Override
            public void onResult(String string) {
                LogUtil.error("onResult:" + string);
                try {
                    // parseJsonContent yields the status in element 0 and a server message in
                    // element 1. isOK decides success; on failure the message is shown before
                    // false is reported.
                    String[] param = ParentActivity.parseJsonContent(string);
                    if (BaseSimpleConstants.isOK(param[0])) {
                        callback.call(true);
                    } else {
                        ToolsUtil.makeToast(context, param[1]);
                        callback.call(false);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A reply that cannot be parsed counts as a failure.
                    ToolsUtil.makeToast(context, "关闭失败,请稍后重试");
                    callback.call(false);
                }
            }

            @Override
            public void onError(Exception e) {
                LogUtil.error("onError:" + e.getMessage());
                ToolsUtil.makeToast(context, "关闭失败,请稍后重试");
                callback.call(false);
            }

            @Override
            public void onCancelled() {

            }

            @Override
            public void onLoading(long count, long current) {

            }

        });

    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public static interface Callback {
        public void call(boolean ok);
    }

}
