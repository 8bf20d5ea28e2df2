/*
 * Opens a ChatOnlyFragment for a given session and patient, and relays picked photos to it. The
 * session arrives as its own string extra; it is stored on the application and passed to the
 * fragment together with the patient's uid, display name and portrait and the diagnoseModel extra.
 * Photo results flow from onActivityResult into TakePhotoDialog, whose callback forwards them to
 * the ImageResult registered with setCallback.
 */
package cn.drateria.edao.doctor.activity;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import cn.drateria.edao.doctor.R;
import cn.drateria.edao.doctor.application.FragmentParentActivity;
import cn.drateria.edao.doctor.fragments.ChatOnlyFragment;
import cn.drateria.edao.doctor.fragments.ImageResult;
import cn.drateria.edao.doctor.model.DiagnoseModel;
import cn.drateria.edao.doctor.model.PatientManagerModel;

import com.nigel.library.util.LogUtil;
import com.nigel.library.widget.dialog.TakePhotoDialog;
import com.umeng.analytics.MobclickAgent;

public class ChatOnlyActivity extends FragmentParentActivity {
	private DiagnoseModel diagnoseModel;
	public TakePhotoDialog takePhotoDialog;
	private ImageResult imageResult;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chat_only);
		initTop(this);
		getCommitBtn().setVisibility(View.GONE);
		Intent intent = getIntent();
		// patientModel must be in the intent, since its fields fill the fragment arguments and the
		// title below.
		PatientManagerModel patientModel = intent.getParcelableExtra("patientModel");	
		diagnoseModel = intent.getParcelableExtra("diagnoseModel");
		String session = intent.getStringExtra("session");
		ChatOnlyFragment chatFragment = new ChatOnlyFragment();
		Bundle chatBundle = new Bundle();
		chatBundle.putString("session", session);
		mainApplication.setSeesion(session);
		chatBundle.putString("user", patientModel.getUid());
		chatBundle.putString("nickName", patientModel.getShowName());
		chatBundle.putString("portrait", patientModel.getPortrait());
		chatBundle.putParcelable("model", diagnoseModel);
		chatFragment.setArguments(chatBundle);
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		// replace swaps out whatever is in frameParent and tags the new fragment "tabs" so it can
		// be found by tag.
		transaction.replace(R.id.frameParent, chatFragment, "tabs");
		transaction.commit();
		takePhotoDialog = new TakePhotoDialog(this);
		takePhotoDialog.setCallback(new TakePhotoDialog.TakePhotoCallback() {
			
			@Override
			public void setShowViewCallBack(Drawable drawable, String path) {
				LogUtil.error("path="+path);
				// imageResult stays null until setCallback runs, so the fragment must register
				// before a photo is picked.
				imageResult.onResult(drawable, path);
			}
		});
		getTitleText().setText(patientModel.getShowName());
	}


	public  void setCallback(ImageResult imageResult){
		this.imageResult = imageResult;
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		LogUtil.error("onActivityResult:"+resultCode+";"+requestCode);
		if(takePhotoDialog!=null){
			takePhotoDialog.result(requestCode, resultCode, data);
		}
		super.onActivityResult(requestCode, resultCode, data);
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
