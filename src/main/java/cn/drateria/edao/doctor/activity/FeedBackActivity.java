/*
 * Collects free-text feedback and posts it with the account token when the title bar's commit
 * button is pressed. A progress dialog shows while the request runs, and a toast reports each
 * outcome.
 */
package cn.drateria.edao.doctor.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import cn.drateria.edao.doctor.R;
import cn.drateria.edao.doctor.application.ParentActivity;

import com.android.volley.ext.HttpCallback;
import com.android.volley.ext.RequestInfo;
import com.nigel.library.constants.BaseSimpleConstants;
import com.nigel.library.util.ToolsUtil;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;

public class FeedBackActivity extends ParentActivity implements View.OnClickListener {
	
	private EditText edittext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feedback);
		initTop(this);
		getTitleText().setText("意见反馈");
		getCommitBtn().setOnClickListener(this);
		edittext = (EditText) this.findViewById(R.id.edittext);
	}

	@Override
	public void onClick(View v) {
		// The commit button is the only view this listener is registered on, so every click here
		// is a submit.
		haveTokenFeedBack();
	}
	
	private void haveTokenFeedBack(){
		String cont=edittext.getEditableText().toString();
		// Blank input is rejected locally with a toast, and no request is sent.
		if(TextUtils.isEmpty(cont)){
			ToolsUtil.makeToast(this, "内容为空");
		}else{
			RequestInfo info = new RequestInfo();
			info.url="https://api.example:3000/iface/token/user/idea";
			info.headers.put("token", mainApplication.getAccount().getToken());
			info.params.put("content", cont);
			httpTools.post(info, new HttpCallback() {
				
				@Override
				public void onStart() {
					// The dialog shown here is dismissed in onFinish.
					spotsDialog.show();
				}
				
				@Override
				public void onResult(String s) {
					try {
						String[] strings=parseJsonContent(s);
						// strings[0] is the status checked by isOK; on failure, strings[1] is
						// appended to the failure toast.
						if(BaseSimpleConstants.isOK(strings[0])){
							ToolsUtil.makeToast(FeedBackActivity.this,"设置成功");
						}else{
							ToolsUtil.makeToast(FeedBackActivity.this,"设置失败,"+strings[1]);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						ToolsUtil.makeToast(FeedBackActivity.this,"设置失败，请稍后重试");
					}
				}
				
				@Override
				public void onLoading(long l, long l1) {
				
				}
				
				@Override
				public void onFinish() {
					spotsDialog.cancel();
				}
				
				@Override
				public void onError(Exception e) {
					ToolsUtil.makeToast(FeedBackActivity.this,"设置失败，请稍后重试");
				}
				
				@Override
				public void onCancelled() {
				
				}
			});
		}
	}

	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(ToolsUtil.getClassName(this.getClass()));
		MobclickAgent.onPause(this);
	}


	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(ToolsUtil.getClassName(this.getClass()));
		MobclickAgent.onResume(this);
	}
	
}
