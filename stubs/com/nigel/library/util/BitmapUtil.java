/* Stand-in for the outside library com.nigel.library (not served): written from this app's callers. */
package com.nigel.library.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;

public class BitmapUtil {

    /** The drawable of a drawable or colour resource (a colour gives a ColorDrawable). */
    public static Drawable res2Drawable(Context context, int resId) {
        return context.getResources().getDrawable(resId);
    }

    /** The image resource as a bitmap. */
    public static Bitmap res2Bitmap(Context context, int resId) {
        return BitmapFactory.decodeResource(context.getResources(), resId);
    }
}
