/*
 * Hosts three bottom tabs in one container, creating each tab's fragment the first time it is
 * chosen and reusing it after that. It registers with ScreenManager so that a second back press
 * within two seconds can close every tracked activity. It opens on tab 1. notice() shows a
 * two-step overlay image, and dismissing it is saved through UserInfoKeeper.
 */
package cn.drateria.edao.doctor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.drateria.edao.doctor.R;
import cn.drateria.edao.doctor.db.UserInfoKeeper;
import cn.drateria.edao.doctor.fragments.MainWorkFragment;
import cn.drateria.edao.doctor.fragments.PatientFragment;
import cn.drateria.edao.doctor.fragments.UserFragment;

import com.nigel.library.util.ImageUtilForNative;
import com.nigel.library.util.ScreenManager;
import com.umeng.analytics.MobclickAgent;

public class MainActivity extends FragmentActivity {
	private FragmentManager fm;
	/**
	 * Index 0 holds PatientFragment, 1 holds MainWorkFragment and 2 holds UserFragment; each stays
	 * null until its tab is first selected.
	 */
	private Fragment[] fragments = new Fragment[3];
	/**
	 * Starts at -1 so that no tab counts as current before the first setDefaultFragment call.
	 */
	private int currentItem = -1;
	private TextView[] bottomTexts;
	private ImageView[] bottomImages;
	/**
	 * Time of the last back press that showed the exit toast; 0 means the first press always shows
	 * it.
	 */
	private long fristClickTimemillis = 0;
	/**
	 * Counts taps on the notice overlay, so only the first tap changes the image.
	 */
	private int noticeClicks = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// Pushed onto the ScreenManager stack so that popAllActivity in onKeyDown can close it
		// along with the other tracked activities.
		ScreenManager.getScreenManager().pushActivity(this);
		initView();
		setDefaultFragment(1);
	}

	public void notice() {
		final ImageView notice = (ImageView) findViewById(R.id.notice);
		UserInfoKeeper keeper = new UserInfoKeeper(this);
		// True means the overlay was dismissed before, so it stays hidden.
		boolean flag = keeper.readNotice();
		if (flag) {
			notice.setVisibility(View.GONE);
		} else {
			notice.setVisibility(View.VISIBLE);
		}
		new ImageUtilForNative(this, 2).displayFromAssets(notice, "notice_1.png");
		notice.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The first tap shows the second image; any later tap hides the overlay and saves
				// true with saveNotice.
				if (noticeClicks == 0) {
					new ImageUtilForNative(MainActivity.this, 2).displayFromAssets(notice, "notice_2.png");
					noticeClicks++;
				} else {
					notice.setVisibility(View.GONE);
					new UserInfoKeeper(MainActivity.this).saveNotice(true);
				}
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private void initView() {
		bottomTexts = new TextView[] { (TextView) findViewById(R.id.click_1_text), (TextView) findViewById(R.id.click_2_text),
				(TextView) findViewById(R.id.click_3_text) };
		bottomImages = new ImageView[] { (ImageView) findViewById(R.id.click_1_image), (ImageView) findViewById(R.id.click_2_image),
				(ImageView) findViewById(R.id.click_3_image) };
		for (int i = 0; i < bottomTexts.length; i++) {
			TextView textView = bottomTexts[i];
			// The tag stores the tab index, which the click listener reads back.
			textView.setTag(i);
			textView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int select = (Integer) v.getTag();
					// Tapping the tab that is already current does nothing, so no new replace
					// transaction is made.
					if (select != currentItem) {
						setDefaultFragment(select);
					}
				}
			});
		}
	}

	/**
	 * select must be 0, 1 or 2, matching the lengths of fragments and bottomImages.
	 */
	public void setDefaultFragment(int select) {
		for (int j = 0; j < bottomImages.length; j++) {
			if (j == select) {
				bottomImages[j].setVisibility(View.VISIBLE);
			} else {
				bottomImages[j].setVisibility(View.GONE);
			}
		}
		if (fm == null) {
			fm = getSupportFragmentManager();
		}
		FragmentTransaction transaction = fm.beginTransaction();
		// A fragment is created only on its first selection; later calls replace the container
		// with the cached instance.
		if (fragments[select] == null) {
			switch (select) {
			case 0:
				fragments[0] = new PatientFragment();
				break;
			case 1:
				fragments[1] = new MainWorkFragment();
				break;
			case 2:
				fragments[2] = new UserFragment();
				break;
			}
		}
		// The fragment is tagged "tabs" plus its index, for example "tabs1" for the main work tab.
		transaction.replace(R.id.frameParent, fragments[select], "tabs" + select);
		transaction.commit();
		currentItem = select;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				// The window is 2000 ms. For example, a first press at t shows the toast; a press
				// at t+1500 closes everything, while one at t+2500 shows the toast again and
				// resets the time.
				if (System.currentTimeMillis() - fristClickTimemillis > 2000) {
					Toast.makeText(this, "再按一次退出", Toast.LENGTH_SHORT).show();
					fristClickTimemillis = System.currentTimeMillis();
				} else {
					ScreenManager.getScreenManager().popAllActivity();
				}
			}
		}
		return true; // 返回 true 表示按键事件已在此处理，不再交给系统
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

}
