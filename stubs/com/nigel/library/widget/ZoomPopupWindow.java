/* Stand-in for the outside library com.nigel.library (not served): written from this app's callers. */
package com.nigel.library.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.android.volley.ext.tools.BitmapTools;
import com.nigel.library.util.ImageUtilForNative;

/**
 * Shows one image over the whole screen on black, from an http(s) URL or a local file path. Two
 * fingers zoom it (1x to 4x); a tap closes the window. The context must be an activity.
 */
public class ZoomPopupWindow extends PopupWindow {

    private final Context context;

    private final ImageView imageView;

    public ZoomPopupWindow(Context context) {
        super(context);
        this.context = context;
        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setBackgroundColor(Color.BLACK);
        setContentView(imageView);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        setBackgroundDrawable(new ColorDrawable(Color.BLACK));
        setFocusable(true);
        setOutsideTouchable(true);
        final ScaleGestureDetector detector = new ScaleGestureDetector(context,
                new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                    @Override
                    public boolean onScale(ScaleGestureDetector d) {
                        float scale = Math.max(1f, Math.min(4f, imageView.getScaleX() * d.getScaleFactor()));
                        imageView.setScaleX(scale);
                        imageView.setScaleY(scale);
                        return true;
                    }
                });
        imageView.setOnTouchListener(new View.OnTouchListener() {
            private boolean scaled;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                detector.onTouchEvent(event);
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        scaled = false;
                        break;
                    case MotionEvent.ACTION_POINTER_DOWN:
                        scaled = true;
                        break;
                    case MotionEvent.ACTION_UP:
                        if (!scaled) {
                            dismiss();
                        }
                        break;
                    default:
                        break;
                }
                return true;
            }
        });
    }

    /** Shows the image at the URL (http/https) or local path full screen. */
    public void showMatchScreen(String url) {
        imageView.setImageDrawable(null);
        imageView.setScaleX(1f);
        imageView.setScaleY(1f);
        if (url.startsWith("http://") || url.startsWith("https://")) {
            new BitmapTools(context).display(imageView, url);
        } else {
            new ImageUtilForNative(context).displayFromPath(imageView, url);
        }
        View parent = ((Activity) context).getWindow().getDecorView();
        showAtLocation(parent, Gravity.CENTER, 0, 0);
    }
}
