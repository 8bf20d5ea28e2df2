/* Stand-in for the outside library com.nigel.library (not served): written from this app's callers. */
package com.nigel.library.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

public class DialogUtil {

    /** Where the dialog sits on the screen. */
    public enum LocationType {
        BOTTOM, CENTER
    }

    /**
     * A dialog holding the content view on a transparent window without title, not yet shown. BOTTOM
     * dialogs span the screen width at its bottom; CENTER ones are centred. The app passes no title
     * (showTitle false) and no animation (0), so both are ignored.
     *
     * @param cancelable   whether back and a touch outside close the dialog
     */
    public static Dialog buildSettingDialog(Context context, String title, View content, boolean showTitle,
                                            LocationType location, int animStyle, boolean cancelable) {
        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(content);
        dialog.setCancelable(cancelable);
        dialog.setCanceledOnTouchOutside(cancelable);
        Window window = dialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        if (location == LocationType.BOTTOM) {
            window.setGravity(Gravity.BOTTOM);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        } else {
            window.setGravity(Gravity.CENTER);
        }
        return dialog;
    }
}
