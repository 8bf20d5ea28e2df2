/*
 * Confirms deleting an appointment time slot and shows how many people have already booked it,
 * with that count in red. Confirming calls the OndeleteLisener and then dismisses; cancelling only
 * dismisses. The listener must be set before the confirm button is tapped, since it is called
 * without a null check.
 */
package cn.drateria.edao.doctor.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import cn.drateria.edao.doctor.R;

import com.nigel.library.widget.dialog.DialogUtil;

/**
 * 约诊模块删除时间的对话框
 */
public class DeleteTimeDialog {

    /**
     * 确认删除的监听
     */
    public static interface OndeleteLisener {
        /**
         * Called when the user confirms; the dialog is dismissed right after it returns.
         */
        public void delectTime();
    }

    private Context      context;
    private Dialog       dialog;
    private OndeleteLisener ondeleteLisener;

    public DeleteTimeDialog(Context context) {
        this.context = context;
    }

    /**
     * 设置确认删除的监听
     *
     * @param ondeleteLisener
     */
    public void setOndeleteLisener(
            OndeleteLisener ondeleteLisener) {
        this.ondeleteLisener = ondeleteLisener;
    }

    /**
     * 展示预约人数
     *
     * @param num
     * @return
     */
    public Dialog build(final int num) {
        String format = "已有%s人预约,确认删除?";
        String message = String.format(format, num);
        View view = View.inflate(context, R.layout.dialog_delete_time, null);
        View btn = view.findViewById(R.id.adddblack_btn_commit);
        TextView textView = (TextView) view.findViewById(R.id.addblack_edit);
        SpannableStringBuilder builder = new SpannableStringBuilder(message);
        // 设置颜色
        ForegroundColorSpan redSpan = new ForegroundColorSpan(Color.RED);
        // The count begins at index 2, right after the two leading characters of the format, and
        // spans its decimal length. For num = 12 the message is "已有12人预约,确认删除?", and red covers
        // indexes 2 to 4, which is "12".
        builder.setSpan(redSpan, 2, 2 + String.valueOf(num).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.setText(builder);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //开始处理删除数据
                ondeleteLisener.delectTime();
                dialog.dismiss();
            }
        });
        view.findViewById(R.id.adddblack_btn_cancel).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                }
        );
        dialog = DialogUtil.buildSettingDialog(context, "",
                view, false, DialogUtil.LocationType.CENTER, 0, true);
        dialog.show();
        return dialog;
    }
}
