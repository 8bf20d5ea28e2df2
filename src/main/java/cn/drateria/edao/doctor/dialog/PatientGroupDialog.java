/*
 * Sends one text message to a group of patients. build keeps the given list and shows the
 * patients' display names next to a message box. On OK, getData posts all their uids with the text
 * to the push endpoint, using the token of the account held by MainApplication. The dialog closes
 * only on a successful reply, so after a failure the typed text stays for another try; cancel
 * closes it without sending.
 */
package cn.drateria.edao.doctor.dialog;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.drateria.edao.doctor.R;
import cn.drateria.edao.doctor.application.MainApplication;
import cn.drateria.edao.doctor.application.ParentActivity;
import cn.drateria.edao.doctor.model.PatientManagerModel;

import com.android.volley.ext.HttpCallback;
import com.android.volley.ext.RequestInfo;
import com.android.volley.ext.tools.HttpTools;
import com.nigel.library.constants.BaseSimpleConstants;
import com.nigel.library.util.LogUtil;
import com.nigel.library.util.ToolsUtil;
import com.nigel.library.widget.dialog.DialogUtil;
import com.nigel.library.widget.dialog.progress.SpotsDialog;

import java.util.List;

import org.json.JSONException;

/**
 * 群发消息对话框
 */
public class PatientGroupDialog {

    private Context         context;
    private Dialog          dialog;
    private EditText        send_msg;
    /**
     * Set by build and read by getData, so getData sees the list from the latest build call.
     */
    private List<PatientManagerModel> list;
    private SpotsDialog spotsDialog;

    public PatientGroupDialog(Context context) {
        this.context = context;
        spotsDialog = new SpotsDialog(context);
    }

    public Dialog build(List<PatientManagerModel> list) {
        this.list = list;
        View view = View.inflate(context, R.layout.dialog_patient_group, null);
        send_msg = (EditText) view.findViewById(R.id.send_msg);
        TextView send_group = (TextView) view.findViewById(R.id.send_group);
        // Names are joined with "、" and no trailing separator. For patients A, B and C the label
        // reads "A、B、C", and an empty list leaves it blank.
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < list.size(); i++) {
            sb.append(list.get(i).getShowName());
            if (i < list.size() - 1) {
                sb.append("、");
            }
        }
        send_group.setText(sb.toString());
        view.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getData();
            }
        });
        view.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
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

    private void getData() {
        // Nothing is sent, and no feedback is given, when there are no recipients or the message
        // is empty.
        if (list == null || list.size() == 0) {
            return;
        }
        String content = send_msg.getEditableText().toString();
        if (TextUtils.isEmpty(content)) return;
        // Uids are joined with commas into a single parameter; for example, uids 7, 9 and 12
        // become "7,9,12".
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < list.size(); i++) {
            sb.append(list.get(i).getUid());
            if (i < list.size() - 1) {
                sb.append(",");
            }
        }
        RequestInfo requestInfo = new RequestInfo();
        requestInfo.url = "https://api.example:3000/iface/token/message/push/all";
        LogUtil.error("buffer.toString():" + sb.toString() +";msg:" + content);
        requestInfo.params.put("uids",sb.toString());
        requestInfo.params.put("type", "txt");
        requestInfo.params.put("content", content);
        // The application context must be MainApplication, whose current account supplies the
        // token header.
        requestInfo.headers.put("token", ((MainApplication) context.getApplicationContext()).getAccount().getToken());
        HttpTools httpTools = new HttpTools(context);
        httpTools.post(requestInfo, new HttpCallback() {
            @Override
            public void onStart() {
                LogUtil.error("onStart");
                spotsDialog.show();
            }

            @Override
            public void onFinish() {
                // The spinner is hidden on finish whatever the outcome; closing the compose dialog
                // is left to onResult.
                spotsDialog.dismiss();
            }

            @Override
            public void onResult(String string) {
                LogUtil.error("onResult:" + string);
                try {
                    String[] param = ParentActivity.parseJsonContent(string);
                    if (BaseSimpleConstants.isOK(param[0])) {
                        // Success closes the compose dialog. Failure keeps it open and shows the
                        // server's message from element 1.
                        dialog.dismiss();
                        ToolsUtil.makeToast(context, "发送成功");
                    } else {
                        ToolsUtil.makeToast(context, "发送失败：" + param[1]);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    ToolsUtil.makeToast(context, "发送失败,请稍后重试");
                }
            }

            @Override
            public void onError(Exception e) {
                LogUtil.error("onError:" + e.getMessage());
                ToolsUtil.makeToast(context, "发送失败,请稍后重试");
            }

            @Override
            public void onCancelled() {

            }

            @Override
            public void onLoading(long count, long current) {

            }

        });
    }

}
