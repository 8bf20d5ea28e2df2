/* Stand-in for the outside library com.nigel.library (not served): written from this app's callers. */
package com.nigel.library.widget.dialog.progress;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * The "please wait" dialog: a progress wheel and a title on a dark rounded panel. The title starts
 * as the app's string resource progress__wait_title when the app defines one.
 */
public class SpotsDialog extends Dialog {

    private final TextView titleTextView;

    public SpotsDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        float density = context.getResources().getDisplayMetrics().density;
        int padding = (int) (16 * density);

        LinearLayout panel = new LinearLayout(context);
        panel.setOrientation(LinearLayout.HORIZONTAL);
        panel.setGravity(Gravity.CENTER_VERTICAL);
        panel.setPadding(padding, padding, padding, padding);
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.argb(0xCC, 0x22, 0x22, 0x22));
        background.setCornerRadius(8 * density);
        panel.setBackgroundDrawable(background);

        ProgressBar wheel = new ProgressBar(context);
        int size = (int) (36 * density);
        panel.addView(wheel, new LinearLayout.LayoutParams(size, size));

        titleTextView = new TextView(context);
        titleTextView.setTextColor(Color.WHITE);
        titleTextView.setTextSize(15);
        int title = context.getResources().getIdentifier("progress__wait_title", "string", context.getPackageName());
        if (title != 0) {
            titleTextView.setText(title);
        }
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.leftMargin = padding;
        panel.addView(titleTextView, params);

        setContentView(panel);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setCanceledOnTouchOutside(false);
    }

    /** The label under which the dialog tells what it waits for. */
    public TextView getTitleTextView() {
        return titleTextView;
    }
}
