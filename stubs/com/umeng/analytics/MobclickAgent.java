/* Stand-in for the outside analytics service com.umeng.analytics (not served): written from this app's callers; records nothing. */
package com.umeng.analytics;

import android.content.Context;

/** Page and session tracking calls of the analytics SDK; they do nothing here. */
public class MobclickAgent {

    private MobclickAgent() {
    }

    public static void onPageStart(String page) {
    }

    public static void onPageEnd(String page) {
    }

    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }

    public static void openActivityDurationTrack(boolean track) {
    }

    public static void updateOnlineConfig(Context context) {
    }
}
