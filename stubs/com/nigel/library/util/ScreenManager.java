/* Stand-in for the outside library com.nigel.library (not served): written from this app's callers. */
package com.nigel.library.util;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/** The stack of open activities; popping an activity finishes it. */
public class ScreenManager {

    private static ScreenManager instance;

    private final List<Activity> activities = new ArrayList<Activity>();

    public static synchronized ScreenManager getScreenManager() {
        if (instance == null) {
            instance = new ScreenManager();
        }
        return instance;
    }

    public void pushActivity(Activity activity) {
        activities.remove(activity);
        activities.add(activity);
    }

    /** Finishes the activity (also one that was never pushed) and removes it from the stack. */
    public void popActivity(Activity activity) {
        if (activity != null) {
            activities.remove(activity);
            activity.finish();
        }
    }

    /** Finishes every activity on the stack. */
    public void popAllActivity() {
        List<Activity> all = new ArrayList<Activity>(activities);
        activities.clear();
        for (int i = all.size() - 1; i >= 0; i--) {
            all.get(i).finish();
        }
    }
}
