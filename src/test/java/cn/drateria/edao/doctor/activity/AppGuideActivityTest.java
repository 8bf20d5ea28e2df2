/*
 * Opens the four-page guide, jumps to the last page and taps whichever copy of the login or
 * register button is visible. It checks that showGuide=1 is stored in appInfo and which screen
 * starts next; once logged in, the login button leads to the main screen instead.
 */
package cn.drateria.edao.doctor.activity;

import static org.junit.Assert.assertEquals;

import android.support.v4.view.ViewPager;
import android.view.View;

import org.junit.Test;

import cn.drateria.edao.doctor.R;
import cn.drateria.edao.doctor.ServerTestBase;

public class AppGuideActivityTest extends ServerTestBase {

    /** Taps a button of the guide's pages; only the last page shows them. */
    private static String tap(int button) {
        AppGuideActivity guide = open(AppGuideActivity.class);
        ViewPager pager = (ViewPager) guide.findViewById(R.id.guidePager);
        assertEquals(4, pager.getAdapter().getCount());
        // The pager may hold several pages as children, each with the button, so exactly one
        // visible copy must be found and clicked.
        pager.setCurrentItem(3);
        int shown = 0;
        for (int i = 0; i < pager.getChildCount(); i++) {
            View b = pager.getChildAt(i).findViewById(button);
            if (b.getVisibility() == View.VISIBLE) {
                shown++;
                b.performClick();
            }
        }
        assertEquals(1, shown);
        assertEquals(1, app().getSharedPreferences("appInfo", 0).getInt("showGuide", -1));
        return nextStarted().getComponent().getShortClassName();
    }

    @Test
    public void lastPageLeadsToLoginOrRegister() {
        assertEquals(".activity.LoginActivity", tap(R.id.login));
        assertEquals(".activity.RegisterActivity", tap(R.id.register));
        loginAs("d1", "td1");
        assertEquals(".activity.MainActivity", tap(R.id.login));
    }
}
