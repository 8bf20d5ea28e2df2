/*
 * Shows a four-page introduction pager built from asset images and, from its last page, sends the
 * user on to login, the main screen or registration. onCreate inflates the layout and builds one
 * page per entry of imgIds, then attaches them to the ViewPager through a BasePagerAdapter. Only
 * the last page keeps its login and register buttons. Both buttons first store the current app
 * version code under "showGuide" in the "appInfo" preferences, then leave this activity. The
 * activity also reports page start and end to Umeng analytics on resume and pause.
 */
package cn.drateria.edao.doctor.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import cn.drateria.edao.doctor.R;
import cn.drateria.edao.doctor.application.ParentActivity;

import com.nigel.library.util.ImageUtilForNative;
import com.nigel.library.util.PhoneMsgUtil;
import com.nigel.library.util.ToolsUtil;
import com.nigel.library.widget.guide.BasePagerAdapter;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class AppGuideActivity extends ParentActivity {

    /**
     * Asset file names, one per page in display order; the array length sets both the page count
     * and the pager's offscreen limit.
     */
    private String[] imgIds = {
            "loading_1.png",
            "loading_2.png",
            "loading_3.png",
            "loading_4.png",
    };

    private List<View> views;
    private BasePagerAdapter pagerAdapter;
    private int[] dpi;
    private ViewPager guidePager;
    private LayoutInflater inflater;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_guide);
        inflater = LayoutInflater.from(this);
        dpi = new PhoneMsgUtil(this).getDPI();
        initPagerViews();
    }

    private void initPagerViews() {
        views = new ArrayList<>();
        for (int i = 0; i < imgIds.length; i++) {
            initPagerTabs(i);
        }
        // 对ViewPager设置适配器
        guidePager = (ViewPager) findViewById(R.id.guidePager);
        guidePager.setCurrentItem(0);
        // With the limit equal to the page count, here 4, the pager keeps every page alive instead
        // of recreating pages as the user swipes.
        guidePager.setOffscreenPageLimit(imgIds.length);
        pagerAdapter = new BasePagerAdapter(views);
        guidePager.setAdapter(pagerAdapter);
    }

    private void initPagerTabs(int index) {
        // initPagerTabs runs from the loop before guidePager is looked up, so the parent passed
        // here is still null and inflate returns the page's own root without attaching it.
        View view = inflater.inflate(R.layout.app_guide_view, guidePager);
        TextView login = (TextView) view.findViewById(R.id.login);
        TextView register = (TextView) view.findViewById(R.id.register);
        ImageUtilForNative instance = new ImageUtilForNative(this, 2);
        instance.displayFromAssets(view.findViewById(R.id.img), imgIds[index]);
        // For pages 0 to 2 the buttons are hidden; only index 3, the last, wires them up.
        if (index != imgIds.length - 1) {
            login.setVisibility(View.GONE);
            register.setVisibility(View.GONE);
        } else {
            login.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SharedPreferences.Editor editor = getSharedPreferences("appInfo", Context.MODE_PRIVATE).edit();
                    editor.putInt("showGuide", new PhoneMsgUtil(AppGuideActivity.this).getAppVersionCode());
                    // commit writes the preferences synchronously, so the value is stored before
                    // intentTo starts the next screen and finishes this one.
                    editor.commit();
                    intentTo();
                }
            });
            register.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SharedPreferences.Editor editor = getSharedPreferences("appInfo", Context.MODE_PRIVATE).edit();
                    editor.putInt("showGuide", new PhoneMsgUtil(AppGuideActivity.this).getAppVersionCode());
                    editor.commit();
                    Intent it = new Intent(AppGuideActivity.this, RegisterActivity.class);
                    it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(it);
                    finish();
                }
            });
        }
        views.add(view);
    }

    public void intentTo() {
        // An empty or null token sends the user to LoginActivity, and any other token goes
        // straight to MainActivity; either way this activity finishes, so Back does not return to
        // the guide.
        if (TextUtils.isEmpty(mainApplication.getAccount().getToken())) {
            Intent it = new Intent(AppGuideActivity.this, LoginActivity.class);
            it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(it);
            finish();
        } else {
            Intent it = new Intent(AppGuideActivity.this, MainActivity.class);
            it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(it);
            finish();
        }
    }

    /**
     * Each onPageStart here is paired with onPageEnd in onPause under the same class name so Umeng
     * can time the page.
     */
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(ToolsUtil.getClassName(getClass()));
        MobclickAgent.onResume(this);
    }

    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(ToolsUtil.getClassName(getClass()));
        MobclickAgent.onPause(this);
    }
}
