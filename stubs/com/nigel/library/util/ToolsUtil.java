/* Stand-in for the outside library com.nigel.library (not served): written from this app's callers. */
package com.nigel.library.util;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.util.List;
import java.util.regex.Pattern;

public class ToolsUtil {

    private static final Pattern MOBILE = Pattern.compile("^1[3-9]\\d{9}$");

    /** Shows a short toast; callable from any thread (it is shown on the main thread). */
    public static void makeToast(final Context context, final String text) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /** Page name for statistics: the simple class name. */
    public static String getClassName(Class<?> cls) {
        return cls.getSimpleName();
    }

    /** A mainland China mobile number: 11 digits starting with 13 to 19. */
    public static boolean isMobileNO(String mobile) {
        return mobile != null && MOBILE.matcher(mobile).matches();
    }

    public static boolean isStringNullOrEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /** The last path segment of a URL or file path. */
    public static String getFileNameFromUrl(String path) {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /** Class name of the activity on top of this app's task, or "" when it is not known. */
    public static String getTopActivity(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = manager.getRunningTasks(1);
        if (tasks != null && !tasks.isEmpty() && tasks.get(0).topActivity != null) {
            return tasks.get(0).topActivity.getClassName();
        }
        return "";
    }

    /**
     * Converts full-width (SBC) characters to half-width (DBC) ones: the ideographic space becomes a
     * space and U+FF01..U+FF5E become ASCII 0x21..0x7E, so that mixed text wraps evenly.
     */
    public static String ToDBC(String input) {
        char[] c = input.toCharArray();
        for (int i = 0; i < c.length; i++) {
            if (c[i] == '\u3000') {
                c[i] = ' ';
            } else if (c[i] > '\uFF00' && c[i] < '\uFF5F') {
                c[i] = (char) (c[i] - 0xFEE0);
            }
        }
        return new String(c);
    }
}
