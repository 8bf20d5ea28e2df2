/* Stand-in for the outside library com.nigel.library (not served): written from this app's callers. */
package com.nigel.library.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

public class BitmapUtil {

    /** The drawable of a drawable or colour resource (a colour gives a ColorDrawable). */
    public static Drawable res2Drawable(Context context, int resId) {
        return context.getResources().getDrawable(resId);
    }

    /** The resource as a bitmap; drawables that are not images are drawn into one. */
    public static Bitmap res2Bitmap(Context context, int resId) {
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resId);
        if (bitmap != null) {
            return bitmap;
        }
        Drawable drawable = res2Drawable(context, resId);
        int width = Math.max(1, drawable.getIntrinsicWidth());
        int height = Math.max(1, drawable.getIntrinsicHeight());
        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }
}
