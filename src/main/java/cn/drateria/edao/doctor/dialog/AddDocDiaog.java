/*
 * Shows a centered dialog where the user pastes an article link, with a link icon drawn in front
 * of the hint text. Tapping the button opens PreviewDocActivity for a result, passing the typed
 * text as the "url" extra; an empty field only shows a toast asking for a link.
 */
package cn.drateria.edao.doctor.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.EditText;

import cn.drateria.edao.doctor.R;
import cn.drateria.edao.doctor.activity.PreviewDocActivity;

import com.nigel.library.util.ToolsUtil;
import com.nigel.library.widget.dialog.DialogUtil;

/**
 * 粘贴文章链接的对话框
 */
public class AddDocDiaog {

    private Dialog                 dialog;
    /**
     * The leading "[image]" is covered by an ImageSpan in build, so it must stay the first seven
     * characters of this string.
     */
    private String                 hintText = "[image]    " + "请粘贴文章链接";

    public Dialog build(final Context context) {
        View view = View.inflate(context, R.layout.dialog_adddoc, null);
        final EditText editText = (EditText) view.findViewById(R.id.adddoc_edit);
        // ImageSpan draws the drawable inside its bounds, which start out empty. That is why
        // setBounds gives it its intrinsic size below; without that call the icon would not
        // appear.
        Drawable drawable = context.getResources().getDrawable(R.mipmap.ic_link);
        // 设置边界矩形
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        SpannableString span_string = new SpannableString(hintText);
        // 用ImageSpan.ALIGN_BOTTOM表明前面文字是靠下对齐的方式
        ImageSpan image_span = new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM);
        span_string.setSpan(image_span, 0, "[image]".length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        editText.setHint(span_string);
        View btn = view.findViewById(R.id.adddoc_btn);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (editText.getEditableText().length() > 0) {
                    // The context is cast to Activity to start the activity for a result, so build
                    // must be given an Activity. Request code 1001 identifies the reply in that
                    // Activity's onActivityResult. This dialog is not dismissed here.
                    Intent intent = new Intent(context, PreviewDocActivity.class);
                    intent.putExtra("url", editText.getEditableText().toString());
                    ((Activity) context).startActivityForResult(intent, 1001);
                } else
                    ToolsUtil.makeToast(context, "请输入网址链接");
            }
        });
        dialog = DialogUtil.buildSettingDialog(context, "",
                view, false, DialogUtil.LocationType.CENTER, 0, true);
        dialog.show();
        return dialog;
    }
}
