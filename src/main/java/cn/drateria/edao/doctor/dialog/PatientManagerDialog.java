/*
 * Shows a bottom dialog for one patient that either adds the patient to the doctor's list with an
 * optional note or removes them, depending on the isAdd flag passed to build. The action button
 * closes the dialog and posts to the matching relation endpoint under a progress spinner, using
 * the token given to the constructor. Both requests report through toasts. On a successful reply
 * the optional CallBack is fired, letting the caller react.
 */
package cn.drateria.edao.doctor.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.drateria.edao.doctor.R;
import cn.drateria.edao.doctor.application.ParentActivity;
import cn.drateria.edao.doctor.model.PatientManagerModel;

import com.android.volley.ext.HttpCallback;
import com.android.volley.ext.RequestInfo;
import com.android.volley.ext.tools.BitmapTools;
import com.android.volley.ext.tools.HttpTools;
import com.nigel.library.constants.BaseSimpleConstants;
import com.nigel.library.util.LogUtil;
import com.nigel.library.util.ToolsUtil;
import com.nigel.library.widget.dialog.DialogUtil;
import com.nigel.library.widget.dialog.progress.SpotsDialog;

import org.json.JSONException;

/**
 * 患者管理对话框
 * 处理添加和删除
 */
public class PatientManagerDialog {


    private Context         context;
    private Dialog          dialog;
    private String          token;
    private SpotsDialog     spotsDialog;
    /**
     * One HttpTools and one spinner are created in the constructor and shared by the add and
     * delete requests.
     */
    private HttpTools       httpTools;
    /**
     * Optional; when it is null, a successful request only shows its toast.
     */
    private CallBack        callBack;

    public PatientManagerDialog(Context context, String token) {
        this.context = context;
        this.token = token;
        spotsDialog = new SpotsDialog(this.context);
        httpTools = new HttpTools(this.context);
    }

    public Dialog build(final PatientManagerModel model, final boolean isAdd) {
        View view = View.inflate(context, R.layout.dialog_patientmanager, null);
        ImageView imageView = (ImageView) view.findViewById(R.id.addpatient_patient_icon);
        final EditText editText = (EditText) view.findViewById(R.id.addpatient_doc_des);//备注
        BitmapTools tools = new BitmapTools(this.context);
        StringBuffer stringBuffer = new StringBuffer();
        // The avatar address is the file host prefix followed by the model's portrait path. The
        // default avatar drawable is passed to display as its default image.
        stringBuffer.append("http://files.example/")
                .append(model.getPortrait());
        tools.display(imageView, stringBuffer.toString(), R.mipmap.img_default_avata);
        TextView patientName = (TextView) view.findViewById(R.id.addpatient_patient_name);
        patientName.setText(model.getShowName());
        TextView btn = (TextView) view.findViewById(R.id.addpatient_btn_commit);
        // Add mode shows the patient's own description, hides that row when it is empty, and keeps
        // the note field. Delete mode hides the note field, puts a warning in that row and turns
        // the button red.
        if (isAdd) {// 添加
            if (TextUtils.isEmpty(model.getUserDes())) {//如果描述为空,就隐藏描述
                view.findViewById(R.id.addpatient_patient_des).setVisibility(View.GONE);
            } else
                ((TextView) view.findViewById(R.id.addpatient_patient_des)).setText(model.getUserDes());
            btn.setText("添加");
        } else {
            editText.setVisibility(View.GONE);
            ((TextView) view.findViewById(R.id.addpatient_patient_des)).setText("删除后将从您的患者列表中消失");
            btn.setText("删除");
            btn.setTextColor(Color.RED);
        }
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is closed before the request starts. In add mode the note text is
                // still read from the field after dismissal.
                dialog.dismiss();
                if (isAdd)
                    addData(model.getUid(), editText.getEditableText().toString());
                else
                    delData(model.getUid());
            }
        });
        view.findViewById(R.id.addpatient_btn_cancel).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                }
        );
        dialog = DialogUtil.buildSettingDialog(context, "",
                view, false, DialogUtil.LocationType.BOTTOM, 0, true);
        dialog.show();
        return dialog;
    }

    /**
     * 添加数据
     *
     * @param uuid
     */
    private void addData(String uuid, String docDes) {
        // docDes is sent only when the note is non-empty, so a blank note leaves the parameter out
        // entirely.
        RequestInfo requestInfo = new RequestInfo();
        requestInfo.url = "https://api.example:3000/iface/token/user/relation/ok";
        requestInfo.params.put("userId", uuid);
        if (!TextUtils.isEmpty(docDes)) {
            requestInfo.params.put("docDes", docDes);
        }
        requestInfo.headers.put("token", token);
        httpTools.post(requestInfo, new HttpCallback() {
            @Override
            public void onStart() {
                LogUtil.error("删除onStart");
                // The button has already dismissed the dialog; dismiss on a dialog that is no
                // longer showing does nothing.
                dialog.dismiss();
                spotsDialog.show();
            }

            @Override
            public void onFinish() {
                // The spinner is closed with cancel rather than dismiss. It is hidden once the
                // request ends, whatever the outcome.
                spotsDialog.cancel();
            }

            @Override
            public void onResult(String string) {
                LogUtil.error("onResult:" + string);
                try {
                    // Element 0 of the parsed reply is the status tested by isOK. Element 1 is the
                    // server message appended to the failure toast.
                    String[] param = ParentActivity.parseJsonContent(string);
                    if (BaseSimpleConstants.isOK(param[0])) {
                        ToolsUtil.makeToast(context, "添加成功!");
                        if (callBack != null)
                            callBack.request();
                    } else {
                        ToolsUtil.makeToast(context, "添加失败!" + param[1]);
                    }
                } catch (JSONException e) {
                    ToolsUtil.makeToast(context, "解析错误，添加失败!");
                }
            }

            @Override
            public void onError(Exception e) {
                LogUtil.error("onError:" + e.getMessage());
                ToolsUtil.makeToast(context, "出错了，请稍后重试！");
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
     * 删除数据
     *
     * @param uuid
     */
    private void delData(String uuid) {
        RequestInfo requestInfo = new RequestInfo();
        // Same flow as addData but without a note; only the patient id and the token are sent.
        requestInfo.url = "https://api.example:3000/iface/token/user/relation/del";
        requestInfo.params.put("userId", uuid);
        requestInfo.headers.put("token", token);
        httpTools.post(requestInfo, new HttpCallback() {
            @Override
            public void onStart() {
                dialog.dismiss();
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
                    String[] param = ParentActivity.parseJsonContent(string);
                    if (BaseSimpleConstants.isOK(param[0])) {
                        ToolsUtil.makeToast(context, "删除成功!");
                        // The callback runs only after a confirmed success, never after a server
                        // error, a parse failure or a network error.
                        if (callBack != null)
                            callBack.request();
                    } else {
                        ToolsUtil.makeToast(context, "删除失败!" + param[1]);
                    }
                } catch (JSONException e) {
                    ToolsUtil.makeToast(context, "解析错误，删除失败!");
                }
            }

            @Override
            public void onError(Exception e) {
                LogUtil.error("onError:" + e.getMessage());
                ToolsUtil.makeToast(context, "出错了，请稍后重试！");
            }

            @Override
            public void onCancelled() {

            }

            @Override
            public void onLoading(long count, long current) {

            }
        });
    }

    public void setCallBack(CallBack callBack) {
        this.callBack = callBack;
    }

    /**
     * Implemented by the caller to react after a patient was added or deleted successfully. It
     * receives no data about which patient or which action.
     */
    public static interface CallBack {
        public void request();
    }
}
