/*
 * Screen used both to register a doctor account and to reset a forgotten password, chosen by the
 * integer intent extra "type" (0 shows the registration texts, any other value shows the reset
 * texts). Tapping the code button validates the phone number and posts it to the SMS endpoint;
 * only a successful reply starts a 60-second countdown on that button. Tapping the main button
 * validates phone, code and password, then posts them either to the login endpoint with a register
 * flag (type 0) or to the password-update endpoint (type 1). A successful registration stores the
 * returned token and uid before opening MainActivity; both flows then finish and start
 * PushService.
 */
package cn.drateria.edao.doctor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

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

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends ParentActivity implements View.OnClickListener{
	private EditText phoneEdit,randomEdit,passwordEdit;
	private TextView getRandom,register;
	/**
	 * 0 for registration, 1 for password reset; read once in onCreate and reused by register() and
	 * its callback to pick the parameters, the endpoint and what happens on success.
	 */
	private int type;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		initTop(this);
		getCommitBtn().setVisibility(View.GONE);
		phoneEdit=(EditText) findViewById(R.id.phone);
		randomEdit=(EditText) findViewById(R.id.random);
		passwordEdit=(EditText) findViewById(R.id.password);
		getRandom=(TextView) findViewById(R.id.getRandom);
		getRandom.setOnClickListener(this);
		register=(TextView) findViewById(R.id.register);
		register.setOnClickListener(this);
		// A missing extra defaults to 0, so the screen opens in registration mode.
		type=getIntent().getIntExtra("type", 0);
		if(type==0){
			getTitleText().setText("注册");
			register.setText("注册");
		}else{
			getTitleText().setText("忘记密码");
			register.setText("找回密码");
		}
	}
	/**
	 * Counts down 60 seconds in 1-second ticks after a code is sent; onTick shows whole seconds
	 * left, e.g. 45300 ms remaining shows "45". It is started only by a successful code reply and
	 * cancelled in onDestroy.
	 */
	private CountDownTimer timer=new CountDownTimer(60000,1000){
		@Override
		public void onTick(long millisUntilFinished) {
			getRandom.setText(String.valueOf(millisUntilFinished/1000));
			
		}
		@Override
		public void onFinish() {
			// Puts the button back to its request-code label once the minute is over, so a new
			// code can be asked for.
			getRandom.setEnabled(true);
			getRandom.setText("获取验证码");
		}};
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.register:
				register();
				break;
			case R.id.getRandom:
				LogUtil.error("Register", "获取验证码");
				getCheckCode();
				break;
			default:
				break;
			}
		}
		private void getCheckCode() {
			String phone=phoneEdit.getEditableText().toString();
			// Both the empty check and ToolsUtil.isMobileNO must pass before any request goes out;
			// otherwise a toast asks for a valid number.
			if(TextUtils.isEmpty(phone)||!ToolsUtil.isMobileNO(phone)){
				ToolsUtil.makeToast(this, "请输入正确的手机号码");
				return;
			}
			RequestInfo requestInfo=new RequestInfo();
			requestInfo.params=new HashMap<String, String>();
			requestInfo.params.put("mobile", phone);
			requestInfo.url="https://clinic.example:3000/iface/sms/random";
			httpTools.post(requestInfo, new HttpCallback() {
				@Override
				public void onStart() {
					LogUtil.error("onStart");
					// The button shows a sending label while the request runs; an error or a parse
					// failure replaces it with a retry label.
					getRandom.setText("正在发送");
				}

				@Override
				public void onFinish() {
					LogUtil.error("onFinish");
				}

				@Override
				public void onResult(String string) {
					LogUtil.error("RegisterActivity",string);
					try {
						// parseJsonContent splits the reply, and element 0 is the status tested by
						// isOK. A non-OK status leaves the button text as it is and does not start
						// the timer.
						String[] strings=parseJsonContent(string);
						if(BaseSimpleConstants.isOK(strings[0])){
							timer.start();
						}
					} catch (JSONException e) {
						getRandom.setText("点击重试");
						e.printStackTrace();
					}
				}
				@Override
				public void onError(Exception e) {
					LogUtil.error("onError:"+e.getMessage());
					getRandom.setText("点击重试");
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

		@Override
		protected void onDestroy() {
			super.onDestroy();
			// Stops pending ticks so the timer does not write to the button after the screen is
			// gone.
			timer.cancel();
		}
		private void register(){
			// Each input is trimmed and checked in turn; the first empty or invalid one shows its
			// toast and stops before any request is built.
			String phone=phoneEdit.getEditableText().toString().trim();
			if(TextUtils.isEmpty(phone)||!ToolsUtil.isMobileNO(phone)){
				ToolsUtil.makeToast(this, "请输入正确的手机号码");
				return;
			}
			String random=randomEdit.getEditableText().toString().trim();
			if(TextUtils.isEmpty(random)){
				ToolsUtil.makeToast(this, "请输入正确的验证码");
				return;
			}
			String password=passwordEdit.getEditableText().toString().trim();
			if(TextUtils.isEmpty(password)){
				ToolsUtil.makeToast(this, "请输入正确的密码");
				return;
			}
			RequestInfo requestInfo=new RequestInfo();
			requestInfo.params=new HashMap<String, String>();
			requestInfo.params.put("account", phone);
			requestInfo.params.put("smscode", random);
			// Registration sends the password with regist=1 to the login endpoint; reset sends it
			// as newPassword to the update endpoint. Both modes share account and smscode.
			if(type==0){
				requestInfo.params.put("regist", "1");
				requestInfo.params.put("password", password);
				requestInfo.url="https://clinic.example:3000/iface/doctor/login";
			}else if(type==1){
				requestInfo.params.put("newPassword", password);
				requestInfo.url="https://clinic.example:3000/iface/user/update/password";
			}
			httpTools.post(requestInfo, new HttpCallback() {
				@Override
				public void onStart() {
					LogUtil.error("onStart");
				}

				@Override
				public void onFinish() {
					LogUtil.error("onFinish");
				}

				@Override
				public void onResult(String string) {
					LogUtil.error(string);
					try {
						String[] strings=parseJsonContent(string);
						if(BaseSimpleConstants.isOK(strings[0])){
							if(type==0){
								// For registration, element 1 holds a JSON object whose token and
								// uid become the signed-in account, kept in mainApplication and
								// persisted through UserInfoKeeper. getString throws if either key
								// is missing, which falls to the catch and skips all navigation.
								JSONObject object=new JSONObject(strings[1]);
								String tokenStr=object.getString("token");
								String uidStr=object.getString("uid");
								UserAccountModel model =new UserAccountModel();
								model.setToken(tokenStr);
								model.setUid(uidStr);
								mainApplication.setAccountModel(model);
								UserInfoKeeper keeper=new UserInfoKeeper(RegisterActivity.this);
								keeper.saveAccount(model);
								Intent intent=new Intent(RegisterActivity.this,MainActivity.class);
								startActivity(intent);
							}
							// Both modes close this screen and start PushService after success;
							// only registration also opens MainActivity.
							finish();
							startService(new Intent(RegisterActivity.this, PushService.class));
						}else{
							// On a non-OK status, element 1 is shown to the user as the error
							// message.
							ToolsUtil.makeToast(RegisterActivity.this, strings[1]);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				@Override
				public void onError(Exception e) {
					LogUtil.error("onError:"+e.getMessage());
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

		/**
		 * @方法名：onResume
		 * @功能：开启页面计时
		 */
		@Override
		public void onResume() {
			super.onResume();
			MobclickAgent.onPageStart(ToolsUtil
					.getClassName(this.getClass()));
			MobclickAgent.onResume(this);
		}

		/**
		 * @方法名：onPause
		 * @功能：停止页面计时
		 */
		@Override
		public void onPause() {
			super.onPause();
			MobclickAgent.onPageEnd(ToolsUtil
					.getClassName(this.getClass()));
			MobclickAgent.onPause(this);
		}
}
