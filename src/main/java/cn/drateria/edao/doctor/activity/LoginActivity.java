/*
 * Login screen: it validates the phone number and password, posts them, and on success stores the
 * returned token and uid, opens the main screen and starts PushService. The register and
 * forgot-password buttons both open RegisterActivity and pass a "type" extra to tell the two modes
 * apart.
 */
package cn.drateria.edao.doctor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import cn.drateria.edao.doctor.R;
import cn.drateria.edao.doctor.application.ParentActivity;
import cn.drateria.edao.doctor.db.UserInfoKeeper;
import cn.drateria.edao.doctor.model.UserAccountModel;
import cn.drateria.edao.doctor.service.PushService;

import com.android.volley.ext.HttpCallback;
import com.android.volley.ext.RequestInfo;
import com.nigel.library.constants.BaseSimpleConstants;
import com.nigel.library.util.LogUtil;
import com.nigel.library.util.ToolsUtil;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends ParentActivity implements View.OnClickListener {
	private EditText phone, password;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		initTop(this);
		// The shared top bar is used here with its return button, title and commit button all
		// hidden.
		getreReturnBtn().setVisibility(View.GONE);
		getTitleText().setVisibility(View.GONE);
		getCommitBtn().setVisibility(View.GONE);
		phone = (EditText) findViewById(R.id.phone);
		password = (EditText) findViewById(R.id.password);
		findViewById(R.id.register).setOnClickListener(this);
		findViewById(R.id.forgrt).setOnClickListener(this);
		findViewById(R.id.login).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.register:// 注册按钮
			Intent intent = new Intent(this, RegisterActivity.class);
			// RegisterActivity serves both flows; "type" is 0 here and 1 for the
			// forgotten-password case.
			intent.putExtra("type", 0);
			startActivity(intent);
			break;
		case R.id.forgrt:// 忘记密码按钮
			Intent intent1 = new Intent(this, RegisterActivity.class);
			intent1.putExtra("type", 1);
			startActivity(intent1);
			break;
		case R.id.login:// 登陆
			login();
			break;
		default:
			break;
		}
	}

	private void login() {
		// The phone number is trimmed and must be non-empty and pass isMobileNO; otherwise a toast
		// is shown and no request is sent.
		String userphone = phone.getEditableText().toString().trim();
		if (TextUtils.isEmpty(userphone) || !ToolsUtil.isMobileNO(userphone)) {
			ToolsUtil.makeToast(this, "请输入正确的手机号码");
			return;
		}
		String pwd = password.getEditableText().toString().trim();
		// A password that is empty after trimming only shows a toast; the request is built only in
		// the else branch.
		if (TextUtils.isEmpty(pwd)) {
			ToolsUtil.makeToast(this, "请输入正确的密码");
		} else {
			final RequestInfo requestInfo = new RequestInfo();
			requestInfo.url = "https://app-server.example:3000/iface/doctor/login";
			requestInfo.params.put("account", userphone);
			requestInfo.params.put("password", pwd);
			httpTools.post(requestInfo, new HttpCallback() {

				@Override
				public void onStart() {
					// The progress dialog is shown when the request starts and cancelled in
					// onFinish.
					spotsDialog.show();
				}

				@Override
				public void onResult(String result) {
					try {
						String[] jsonArray = parseJsonContent(result);
						boolean isok = BaseSimpleConstants.isOK(jsonArray[0]);
						if (isok) {
							// 登录成功
							JSONObject jsonObject = new JSONObject(jsonArray[1]);
							String token = jsonObject.getString("token");
							String uid = jsonObject.getString("uid");
							UserAccountModel model = new UserAccountModel();
							model.setToken(token);
							model.setUid(uid);
							// The account is set on the application object and also saved through
							// UserInfoKeeper, so later screens read the new token.
							mainApplication.setAccountModel(model);

							UserInfoKeeper keeper = new UserInfoKeeper(LoginActivity.this);
							keeper.saveAccount(model);

							Intent intent = new Intent(LoginActivity.this, MainActivity.class);
							startActivity(intent);
							finish();
							// finish() only schedules the activity's end, so its context can still
							// start PushService.
							startService(new Intent(LoginActivity.this, PushService.class));
						} else {
							// On a failed status, the second element is shown to the user as the
							// message text.
							ToolsUtil.makeToast(LoginActivity.this, jsonArray[1]);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				@Override
				public void onFinish() {
					spotsDialog.cancel();
				}

				@Override
				public void onError(Exception e) {
					LogUtil.error("onError:" + e.getMessage());
					// Any transport error shows the generic "server error" toast.
					ToolsUtil.makeToast(LoginActivity.this, "服务器错误");
				}

				@Override
				public void onCancelled() {
					LogUtil.error("onCancelled");
				}

				@Override
				public void onLoading(long count, long current) {
					LogUtil.error("onLoading");
				}
			});
		}
	}

	@Override
	public void onResume() {
		super.onResume();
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
