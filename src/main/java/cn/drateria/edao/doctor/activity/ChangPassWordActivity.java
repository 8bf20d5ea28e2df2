/*
 * Lets the logged-in user change their password. onClick on the save button checks the three
 * fields in order and, only when all pass, calls changPassword, which posts the old and new
 * password with the account token. A progress dialog is shown from onStart to onFinish. A success
 * status closes the screen through ScreenManager, while a failure status, a JSON error or a
 * network error shows a toast and leaves the screen open.
 */
package cn.drateria.edao.doctor.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import cn.drateria.edao.doctor.R;
import cn.drateria.edao.doctor.application.ParentActivity;

import com.android.volley.ext.HttpCallback;
import com.android.volley.ext.RequestInfo;
import com.nigel.library.constants.BaseSimpleConstants;
import com.nigel.library.util.LogUtil;
import com.nigel.library.util.ScreenManager;
import com.nigel.library.util.ToolsUtil;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;

public class ChangPassWordActivity extends ParentActivity implements View.OnClickListener  {
	private EditText oldPassword;
	private EditText newPassword;
	private EditText surePassword;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chang_password);
		initTop(this);
		getTitleText().setText("修改密码");
		getCommitBtn().setVisibility(View.GONE);
		initView();
	}
	
	private void initView() {
		oldPassword = (EditText) findViewById(R.id.old_password);
		newPassword = (EditText) findViewById(R.id.new_password);
		surePassword = (EditText) findViewById(R.id.sure_password);
		Button savaBtn = (Button) findViewById(R.id.save);
		savaBtn.setOnClickListener(this);
	}

	/**
	 * The confirmation text is not sent; matching it is onClick's job.
	 */
	private void changPassword(String old,String newword){
		RequestInfo requestInfo = new RequestInfo();
		requestInfo.url = "https://api.example:3000/iface/token/user/update/password";
		requestInfo.headers.put("token",mainApplication.getAccount().getToken());
		requestInfo.params.put("oldPassword", old);
		requestInfo.params.put("newPassword", newword);
		httpTools.post(requestInfo, new HttpCallback() {
			@Override
			public void onStart() {
				spotsDialog.show();
			}
			
			@Override
			public void onResult(String response) {
				try {	
					String[] strs = parseJsonContent(response);
					// parseJsonContent splits the response into status and payload. On a failure
					// status, the payload element is appended to the toast as the server's reason.
					if(BaseSimpleConstants.isOK(strs[0])){
						ToolsUtil.makeToast(ChangPassWordActivity.this, "设置成功");
						ScreenManager.getScreenManager().popActivity(ChangPassWordActivity.this);
					}else{
						ToolsUtil.makeToast(ChangPassWordActivity.this, "设置失败,"+strs[1]);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					ToolsUtil.makeToast(ChangPassWordActivity.this, "设置失败，请稍后重试");
				}
				
			}
			
			@Override
			public void onLoading(long count, long current) {
				
			}
			
			@Override
			public void onFinish() {
				spotsDialog.cancel();
			}
			
			@Override
			public void onError(Exception e) {
				LogUtil.error(e.getMessage());
				ToolsUtil.makeToast(ChangPassWordActivity.this, "设置失败，请稍后重试");
				
			}
			
			@Override
			public void onCancelled() {
				
			}
		});
	}
	
	@Override
	public void onClick(View v) {
		// Only the save button is handled; clicks on any other id do nothing.
		switch(v.getId()){
		case R.id.save:
				String oldpasswordText = oldPassword.getText().toString();
				String newpasswordText = newPassword.getText().toString();
				String surepasswordText = surePassword.getText().toString();
				// Checks stop at the first failure, each with its own toast: empty old password,
				// then empty new password, then empty confirmation (same message as an empty new
				// password), then a mismatch such as new "abc1" with confirmation "abc2".
				if(TextUtils.isEmpty(oldpasswordText)){
					Toast.makeText(this, "原始密码不能为空", Toast.LENGTH_SHORT).show();
					return;
				}
				if(TextUtils.isEmpty(newpasswordText)){
					Toast.makeText(this, "新密码不能为空", Toast.LENGTH_SHORT).show();
					return;
				}
				if(TextUtils.isEmpty(surepasswordText)){
					Toast.makeText(this, "新密码不能为空", Toast.LENGTH_SHORT).show();
					return;
				}
				// The comparison is exact and case-sensitive; no length or strength rule is
				// applied here.
				if(!newpasswordText.equals(surepasswordText)){
					Toast.makeText(this, "新密码确认密码不一致", Toast.LENGTH_SHORT).show();
					return;
				}
				changPassword(oldpasswordText,newpasswordText);
			break;
		}
		
	}
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(ToolsUtil.getClassName(getClass())); // 统计页面
		MobclickAgent.onResume(this); // 统计时长
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(ToolsUtil.getClassName(getClass())); // 保证 onPageEnd 在 onPause 之前调用
		MobclickAgent.onPause(this);
	}
}
