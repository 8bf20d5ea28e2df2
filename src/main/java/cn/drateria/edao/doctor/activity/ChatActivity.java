/*
 * Hosts a ChatFragment for one diagnosis session and relays photo picks to it. onCreate takes
 * diagnoseModel, patientModel and user from the intent, stores the session id on the application,
 * and builds a TakePhotoDialog whose result goes to whichever ImageResult the fragment registered
 * via setCallback. init passes the session, the model and, when known, the other party's id, name
 * and portrait to the fragment. When user is absent, it looks up the other member and fills in the
 * fragment and title later from getUserMsg.
 */
package cn.drateria.edao.doctor.activity;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;

import cn.drateria.edao.doctor.R;
import cn.drateria.edao.doctor.application.FragmentParentActivity;
import cn.drateria.edao.doctor.application.ParentActivity;
import cn.drateria.edao.doctor.fragments.ChatFragment;
import cn.drateria.edao.doctor.fragments.ImageResult;
import cn.drateria.edao.doctor.model.DiagnoseChatMemberModel;
import cn.drateria.edao.doctor.model.DiagnoseModel;
import cn.drateria.edao.doctor.model.PatientManagerModel;
import cn.drateria.edao.doctor.model.PatientModel;

import com.android.volley.ext.HttpCallback;
import com.android.volley.ext.RequestInfo;
import com.google.gson.Gson;
import com.nigel.library.constants.BaseSimpleConstants;
import com.nigel.library.util.LogUtil;
import com.nigel.library.widget.dialog.TakePhotoDialog;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import org.json.JSONException;

public class ChatActivity extends FragmentParentActivity {
	private PatientModel patientModel;
	private DiagnoseModel diagnoseModel;
	private ChatFragment chatFragment;
	private FragmentManager fm;
	private PatientManagerModel user;
	public TakePhotoDialog takePhotoDialog;
	private ImageResult imageResult;
	private Intent intent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chart);
		intent = getIntent();
		// diagnoseModel must be present, since its session id is read just below and again in
		// init.
		diagnoseModel = intent.getParcelableExtra("diagnoseModel");
		patientModel = intent.getParcelableExtra("patientModel");
		user = intent.getParcelableExtra("user");
		mainApplication.setSeesion(diagnoseModel.getSessionid());
		takePhotoDialog = new TakePhotoDialog(this);
		takePhotoDialog.setCallback(new TakePhotoDialog.TakePhotoCallback() {
			
			@Override
			public void setShowViewCallBack(Drawable drawable, String path) {
				LogUtil.error("path="+path);
				// imageResult is set only through setCallback, so the fragment must register
				// before a photo result arrives.
				imageResult.onResult(drawable, path);
			}
		});
		initTop(this);
		if(user!=null){
			getTitleText().setText(user.getShowName());
		}
		getCommitBtn().setVisibility(View.GONE);
		init();
	}

	private void init() {
		chatFragment = new ChatFragment();
		Bundle chatBundle = new Bundle();
		chatBundle.putString("session", diagnoseModel.getSessionid());
		// Without a user extra, the fragment starts with no user, nickName or portrait arguments;
		// getUserMsg supplies the profile afterwards through setPatientManagerModel.
		if (user == null) {
			// 找到会话中的另一方并加载其资料
			ArrayList<DiagnoseChatMemberModel> memberModels = diagnoseModel.getUsers();
			for (int i = 0; i < memberModels.size(); i++) {
				DiagnoseChatMemberModel diagnoseChatMemberModel = memberModels.get(i);
				// The first member whose uid differs from the logged-in account is taken as the
				// other party. If every member matches, no lookup is made.
				if (!TextUtils.equals(diagnoseChatMemberModel.getUid(), mainApplication.getAccount().getUid())) {
					getUserMsg(diagnoseChatMemberModel.getUid());

					break;
				}
			}
		}else{
			chatBundle.putString("user", user.getUid());
			chatBundle.putString("nickName", user.getShowName());
			chatBundle.putString("portrait", user.getPortrait());
		}
		chatBundle.putParcelable("model", diagnoseModel);

		chatFragment.setArguments(chatBundle);
		if (fm == null) {
			fm = getSupportFragmentManager();
		}
		FragmentTransaction fragmentTransaction = fm.beginTransaction();
		fragmentTransaction.replace(R.id.chart, chatFragment);
		fragmentTransaction.commit();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		LogUtil.error("onActivityResult:"+resultCode+";"+requestCode);
		// Camera and gallery results reach TakePhotoDialog first, then the normal super dispatch
		// runs.
		if(takePhotoDialog!=null){
			takePhotoDialog.result(requestCode, resultCode, data);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	public void setCallback(ImageResult imageResult){
		this.imageResult = imageResult;
	}
	private void getUserMsg(String uid) {
		RequestInfo requestInfo = new RequestInfo();
		requestInfo.url = "https://api.example:3000/iface/user";
		requestInfo.params.put("uid", uid);
		httpTools.post(requestInfo, new HttpCallback() {
			@Override
			public void onStart() {

			}

			@Override
			public void onResult(String response) {
				LogUtil.error("onResult:" + response);
				try {
					String[] strs = ParentActivity.parseJsonContent(response);
					if (BaseSimpleConstants.isOK(strs[0])) {
						// On OK, the second element is parsed into user, replacing the null field.
						// It is then pushed to the already committed fragment and shown as the
						// title.
						user = new Gson().fromJson(strs[1], PatientManagerModel.class);
						chatFragment.setPatientManagerModel(user);
						getTitleText().setText(user.getShowName());
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}

			@Override
			public void onLoading(long count, long current) {

			}

			@Override
			public void onFinish() {

			}

			// Errors are silent: the title and fragment keep no other-party profile.
			@Override
			public void onError(Exception e) {

			}

			@Override
			public void onCancelled() {

			}
		});
	}
	
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this); // 统计时长
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
