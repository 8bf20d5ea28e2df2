/*
 * Splash screen that moves on only after two independent conditions are met: the fade animation
 * has ended plus a 500 ms pause, and the version check has settled. Each condition sets its own
 * flag and sends an empty message. The handler answers every message by calling loginToTab, which
 * does nothing until both flags are true. It then opens the guide when the saved guide version is
 * missing or differs from the installed version code; otherwise it opens login or the main screen,
 * depending on whether a token is stored.
 */
package cn.drateria.edao.doctor.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import cn.drateria.edao.doctor.R;
import cn.drateria.edao.doctor.application.MainApplication;
import cn.drateria.edao.doctor.application.ParentActivity;
import cn.drateria.edao.doctor.constants.keeper.APPConstants;

import com.android.volley.ext.HttpCallback;
import com.nigel.library.util.LogUtil;
import com.nigel.library.util.PhoneMsgUtil;
import com.nigel.library.util.ToolsUtil;
import com.nigel.library.widget.dialog.UpdateAPPDialog;
import com.nigel.library.widget.dialog.UpdateModel;
import com.umeng.analytics.MobclickAgent;

public class LoadingActivity extends ParentActivity implements UpdateAPPDialog.UpdateCallback {
	/**
	 * Set from a background thread after the animation ends and the extra delay passes.
	 */
	private boolean animFlag = false;
	/**
	 * Set once the version step no longer blocks: no newer version, a failed request or parse, or
	 * a cancelled update dialog.
	 */
	private boolean versionFlag = false;
	private MainApplication mainApplication;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_loading);
		MobclickAgent.openActivityDurationTrack(false);
		MobclickAgent.updateOnlineConfig(this);
		mainApplication = (MainApplication) getApplication();
		LogUtil.error("uid:" + mainApplication.getAccount().getUid());
		Animation alp = AnimationUtils.loadAnimation(this, R.anim.gradually);

		// Keeps the animation's last frame on screen after it ends.
		alp.setFillAfter(true);
		alp.setAnimationListener(new LoadingAnimListener());

		View view = findViewById(R.id.bg);
		view.startAnimation(alp);
		getVersionMsg();
	}

	// 获取服务器最新版本
	public void getVersionMsg() {
		String url = "http://203.0.113.10/update/doctor.json";
		// Each failure path sets versionFlag so that a missing or unreadable version file never
		// holds the splash screen.
		httpTools.get(url, null, new HttpCallback() {

			@Override
			public void onStart() {
			}

			@Override
			public void onResult(String result) {
				LogUtil.error("getVersionMsg onSuccess=" + result);
				try {
					parseJson(result);
				} catch (Exception e) {
					LogUtil.error(e.getMessage());
					versionFlag = true;
					handler.sendEmptyMessage(0);
				}
			}

			@Override
			public void onError(Exception e) {
				LogUtil.error("onError:" + e.getMessage());
				versionFlag = true;
				handler.sendEmptyMessage(0);
			}

			@Override
			public void onFinish() {
			}

			@Override
			public void onCancelled() {
			}

			@Override
			public void onLoading(long count, long current) {
			}

		});
	};

	/**
	 * 解析数据并弹框提示升级
	 */
	private void parseJson(String str) throws Exception {
		UpdateModel updateModel = gson.fromJson(str, UpdateModel.class);
		// An update is offered only when the server's code is strictly greater; for example,
		// server 12 and installed 11 opens the dialog, while 11 and 11 goes straight on. While the
		// dialog is open, versionFlag stays false until cancel is called.
		if (updateModel.getVersionCode() > new PhoneMsgUtil(this).getAppVersionCode()) {
			UpdateAPPDialog updateAPPDialog = new UpdateAPPDialog(this);
			updateAPPDialog.setUpdateCallback(this);
			updateAPPDialog.buildDialog(updateModel, "http://downloads.example/apk/doctor.apk", new APPConstants(this).APP_DOWNLOAD_PATH());
		} else {
			versionFlag = true;
			handler.sendEmptyMessage(0);
		}
	}

	private class LoadingAnimListener implements Animation.AnimationListener {

		@Override
		public void onAnimationStart(Animation animation) {
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			// The 500 ms wait runs on a new thread so the UI thread is not blocked; the message
			// then hands control back to the handler.
			new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
					}
					animFlag = true;
					handler.sendEmptyMessage(0);
				}
			}).start();
		}
	}

	/**
	 * Every message, whatever its what, simply retries loginToTab.
	 */
	Handler handler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message arg0) {
			loginToTab();
			return false;
		}
	});

	private void loginToTab() {
		if (animFlag && versionFlag) {
			// 允许进入下一个画面
			SharedPreferences sp = getSharedPreferences("appInfo", Context.MODE_PRIVATE);
			// "showGuide" holds a version code, and -1 means none was ever saved. For example, a
			// stored 11 with an installed 12 shows the guide again.
			int versionCode = sp.getInt("showGuide", -1);
			if (versionCode == -1) {
				intentToGuide();
			} else {
				if (versionCode != new PhoneMsgUtil(this).getAppVersionCode()) {
					intentToGuide();
				} else {
					intentTo();
				}
			}
		}
	}

	/**
	 * 跳转到引导界面
	 */
	private void intentToGuide() {
		Intent intent = new Intent(this, AppGuideActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
		finish();
	}

	/**
	 * 跳转到登录界面或主界面
	 */
	public void intentTo() {
		// An empty or null token sends the user to login; any stored token goes straight to the
		// main screen.
		if (TextUtils.isEmpty(mainApplication.getAccount().getToken())) {
			Intent intent = new Intent(this, LoginActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			finish();
		} else {
			Intent intent = new Intent(this, MainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			finish();
		}
	}

	/**
	 * Keeps the declined update details on the application object, then releases the version
	 * condition.
	 */
	@Override
	public void cancel(UpdateModel updateModel) {
		mainApplication.setUpdateModel(updateModel);
		versionFlag = true;
		handler.sendEmptyMessage(0);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Page timing is keyed by the class name and ended in onPause.
		MobclickAgent.onPageStart(ToolsUtil.getClassName(getClass()));
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(ToolsUtil.getClassName(getClass()));
		MobclickAgent.onPause(this);
	}
}
