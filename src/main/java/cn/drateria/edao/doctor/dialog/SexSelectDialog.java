/*
 * Builds and shows a bottom dialog with female, male and cancel choices. A choice dismisses the
 * dialog first and then reports 0 for female or 1 for male to the callback. Cancel only dismisses
 * and reports nothing.
 */
package cn.drateria.edao.doctor.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

import cn.drateria.edao.doctor.R;

import com.nigel.library.widget.dialog.DialogUtil;

/**
 * 性别选择对话框
 */
public class SexSelectDialog {

    /**
     * sex: 0 女, 1 男
     */
    public interface SexSelectCallback {
        void sexSelect(int sex);
    }

    private Context context;
    /**
     * Assigned in build before show, so the click listeners, which read it only when clicked,
     * always find the dialog.
     */
    private Dialog dialog;

    public SexSelectDialog(Context context) {
        this.context = context;
    }

    public Dialog build(final SexSelectCallback callback) {
        View view = View.inflate(context, R.layout.dialog_sex_select, null);
        view.findViewById(R.id.sex_select_female).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                callback.sexSelect(0);
            }
        });
        view.findViewById(R.id.sex_select_male).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                callback.sexSelect(1);
            }
        });
        view.findViewById(R.id.sex_select_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        // LocationType.BOTTOM places the dialog at the bottom of the screen.
        dialog = DialogUtil.buildSettingDialog(context, "",
                view, false, DialogUtil.LocationType.BOTTOM, 0, true);
        dialog.show();
        // The returned dialog is already showing.
        return dialog;
    }
}
