/*
 * Builds a bottom dialog for inviting patients. Its button opens an SMS composer prefilled with an
 * invitation that names the doctor and carries a download link. A QR code of the same link is
 * generated and shown in the dialog. The context given to the constructor is used for inflating,
 * messaging and QR creation.
 */
package cn.drateria.edao.doctor.dialog;

import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.drateria.edao.doctor.R;
import cn.drateria.edao.doctor.zxing.encoding.EncodingHandler;

import com.nigel.library.util.Arith;
import com.nigel.library.util.IntentUtil;
import com.nigel.library.util.PhoneMsgUtil;
import com.nigel.library.widget.dialog.DialogUtil;

/**
 * 短信拉取患者对话框
 */
public class AddPatientDialog {

    private Context context;
    public Dialog dialog;

    public AddPatientDialog(Context context) {
        this.context = context;
    }

    public Dialog build(final String doctorName) {
        View view = View.inflate(context, R.layout.dialog_add_patient, null);
        View btn = view.findViewById(R.id.addpatient_sendmsg);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = "http://files.example/apk/patient.apk";
                String text = String
                        .format(
                                "我是%s医生，我在使用【e道健康】APP，马上下载安装吧，搜索我的名字，申请成为我的患者，与我互动吧。下载地址：%s",
                                doctorName, url
                        );
                IntentUtil.intentToSms(context, text);
            }
        });
        // 二维码
        ImageView qrcode = (ImageView) view.findViewById(R.id.addpatient_qrcode);
        qrcode.setImageResource(R.drawable.ic_launcher);
        PhoneMsgUtil util = new PhoneMsgUtil(context);
        // i is the first value returned by getDPI divided by 5. The QR view and the generated
        // image both use 3 * i per side, so if that value were 1080, i would be 216 and each side
        // 648.
        int i = (int) Arith.div(util.getDPI()[0], 5.0, 0);
        qrcode.setLayoutParams(new LinearLayout.LayoutParams(i * 3, i * 3));
        String url = "http://files.example/apk/patient.apk";
        // createQRImage returns a file path, which is parsed into a Uri for the ImageView.
        String path = EncodingHandler.createQRImage(context, url, i * 3, i * 3, null);
        qrcode.setImageURI(Uri.parse(path));
        dialog = DialogUtil.buildSettingDialog(context, "",
                view, false, DialogUtil.LocationType.BOTTOM, 0, true);
        dialog.show();
        return dialog;
    }
}
