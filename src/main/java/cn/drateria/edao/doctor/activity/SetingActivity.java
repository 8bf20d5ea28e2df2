/*
 * Settings screen that lets the user open password change, toggle system messages, clear cached
 * files and log out. Clearing the cache and logging out each show the progress dialog, do their
 * storage work on a new background thread, and then post a message code to the main-thread
 * handler, which closes the dialog and finishes the step. Toggling system messages first stores
 * the new value locally through the user-info keeper and then posts the nickname, portrait and
 * that stored flag to the server.
 */
package cn.drateria.edao.doctor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.ToggleButton;

import cn.drateria.edao.doctor.R;
import cn.drateria.edao.doctor.application.ParentActivity;
import cn.drateria.edao.doctor.db.SingleChatKeeper;
import cn.drateria.edao.doctor.db.UserInfoKeeper;

import com.android.volley.ext.HttpCallback;
import com.android.volley.ext.RequestInfo;
import com.nigel.library.constants.BaseSimpleConstants;
import com.nigel.library.exception.FileDeleteException;
import com.nigel.library.util.FileUtil;
import com.nigel.library.util.ScreenManager;
import com.nigel.library.util.ToolsUtil;
import com.umeng.analytics.MobclickAgent;

import java.io.File;

import org.json.JSONException;

public class SetingActivity extends ParentActivity implements View.OnClickListener{

	private RelativeLayout changPassword;
	private ToggleButton systemMsg;
	private UserInfoKeeper keeper;
	/**
	 * Runs on the main thread and receives the codes posted by the worker threads. Code 1001 comes
	 * after the logout cleanup: it opens the login screen and then calls popAllActivity on the
	 * screen manager. Code 1002 comes after the cache cleanup and shows a success toast. Both
	 * codes cancel the dialog that was shown before the thread started.
	 */
	Handler handler = new Handler(new Handler.Callback() {
		
		@Override
		public boolean handleMessage(Message msg) {
			if(msg.what==1001){//注销
				spotsDialog.cancel();
				Intent intent = new Intent(SetingActivity.this, LoginActivity.class);
				startActivity(intent);
				ScreenManager.getScreenManager().popAllActivity();
			}else if (msg.what==1002) {//清除缓存
				ToolsUtil.makeToast(SetingActivity.this, "缓存清除成功");
				spotsDialog.cancel();
			}
			return false;
		}
	});
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_personal_center_setting);
		initTop(this);
		
		getTitleText().setText("设置");
		getCommitBtn().setVisibility(View.GONE);
		
		initView();
	}
	private void initView() {
		changPassword = (RelativeLayout) findViewById(R.id.password_change);
		changPassword.setOnClickListener(this);
		systemMsg = (ToggleButton) findViewById(R.id.systemMsg);
		findViewById(R.id.cleaning_buffer).setOnClickListener(this);
		
		keeper = new UserInfoKeeper(this);
		// The toggle is set before its listener is attached, so showing the stored value neither
		// saves it again nor sends a server update.
		systemMsg.setChecked(keeper.readSystemMsg());
		systemMsg.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Saving must come before changState, because the request reads the flag back from
				// the keeper rather than using isChecked.
				keeper.saveSystemMsg(isChecked);
				changState();
			}
		});
		findViewById(R.id.cleaning_login).setOnClickListener(this);
	}
	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.password_change://修改密码
			Intent intent = new Intent(this, ChangPassWordActivity.class);
			startActivity(intent);
			break;
		case R.id.cleaning_login:
			clearLogin();
			break;
		case R.id.cleaning_buffer:
			cleaningBuffer();
			break;
		}
	}
	
	private void cleaningBuffer(){
		spotsDialog.show();
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// Deletes everything under the edao folder of the app path and then clears
					// chat relations. If the deletion throws FileDeleteException, the relation
					// clearing and message 1002 are skipped.
					FileUtil.delAllFile(FileUtil.getPath(SetingActivity.this)
							+ File.separator + "edao" + File.separator);
					SingleChatKeeper singleChatKeeper=new SingleChatKeeper(SetingActivity.this);
					singleChatKeeper.clearRelation();
					
					handler.sendEmptyMessage(1002);
				} catch (FileDeleteException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}
	
	private void clearLogin(){
		spotsDialog.show();
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Clears chat relations and the stored user info off the main thread, then posts
				// 1001 so the handler can switch to the login screen.
				SingleChatKeeper singleChatKeeper=new SingleChatKeeper(SetingActivity.this);
				singleChatKeeper.clearRelation();
				UserInfoKeeper keeper=new UserInfoKeeper(SetingActivity.this);
				keeper.clear();
				handler.sendEmptyMessage(1001);
			}
		}).start();
	}
	
	private void changState(){
		RequestInfo requestInfo = new RequestInfo();
		requestInfo.url = "https://api.example:3000/iface/token/user/update";
		requestInfo.headers.put("token",
				mainApplication.getAccount().getToken());
		requestInfo.params.put("nickName", mainApplication.getBaseUserModel().getNickName());
		requestInfo.params.put("portrait", mainApplication.getBaseUserModel().getPortrait());
		// Sends the flag as the string "1" when enabled and "0" otherwise; the nickname and
		// portrait are resent from the base user model alongside it.
		requestInfo.params.put("systemMessage", keeper.readSystemMsg() ? "1" :"0");
		httpTools.post(requestInfo, new HttpCallback() {
			@Override
			public void onStart() {
				spotsDialog.show();
			}
			@Override
			public void onLoading(long count, long current) {

			}
			@Override
			public void onFinish() {
				spotsDialog.cancel();
			}
			@Override
			public void onResult(String string) {
				try {
					// Index 0 is checked with isOK; on failure, index 1 is appended to the failure
					// toast.
					String[] str = parseJsonContent(string);
					if (BaseSimpleConstants.isOK(str[0])) {
						ToolsUtil.makeToast(SetingActivity.this, "设置成功");
					}else {
						ToolsUtil.makeToast(SetingActivity.this, "设置失败," + str[1]);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					ToolsUtil.makeToast(SetingActivity.this, "设置失败，请稍后重试");
				}
			}
			@Override
			public void onError(Exception error) {
	            ToolsUtil.makeToast(SetingActivity.this, "设置失败，请稍后重试");
			}
			@Override
			public void onCancelled() {

			}
		});
	}
	
	@Override
	public void onResume() {
	    super.onResume();
	    // Starts page timing under the class name; onPause ends it under the same name.
	    MobclickAgent.onPageStart(ToolsUtil.getClassName(getClass())); //统计页面
	    MobclickAgent.onResume(this);
	}
	 
	@Override
	public void onPause() {
	   super.onPause();
	   MobclickAgent.onPageEnd(ToolsUtil.getClassName(getClass())); 
	   MobclickAgent.onPause(this);
	}
}
