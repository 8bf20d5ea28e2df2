/*
 * Collects a doctor's certification data: a job-badge photo, two certificate photos and an
 * optional practice area, then submits whatever changed to the server. Each photo is uploaded as
 * soon as it is picked. Three parallel arrays indexed by slot (0 badge, 1 and 2 certificates)
 * track the upload state, and addData reads them to decide whether to wait, reject, skip or post.
 * The area comes back from AreaSelectActivity through onActivityResult, which must also forward
 * results to the active TakePhotoDialog. A successful post marks the user model as under review
 * and closes the screen with RESULT_OK.
 */
package cn.drateria.edao.doctor.activity;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.drateria.edao.doctor.R;
import cn.drateria.edao.doctor.application.ParentActivity;
import cn.drateria.edao.doctor.model.AreaModel;
import cn.drateria.edao.doctor.model.UserInfoModel;
import cn.drateria.edao.doctor.util.upload.UpdataEntity;
import cn.drateria.edao.doctor.util.upload.UploadCallback;

import com.android.volley.ext.HttpCallback;
import com.android.volley.ext.RequestInfo;
import com.nigel.library.constants.BaseSimpleConstants;
import com.nigel.library.util.Arith;
import com.nigel.library.util.ImageUtilForNative;
import com.nigel.library.util.LogUtil;
import com.nigel.library.util.PhoneMsgUtil;
import com.nigel.library.util.ScreenManager;
import com.nigel.library.util.ToolsUtil;
import com.nigel.library.widget.dialog.TakePhotoDialog;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;

/**
 * 医生认证
 */
public class AuthDoctorActivity extends ParentActivity {
	private TakePhotoDialog dialog;
	/**
	 * Server keys from finished uploads, one per slot. A slot stays empty until its upload's
	 * success callback runs.
	 */
	private String[] upCompleteKeys = new String[3];
	/**
	 * Local path of the photo picked for each slot on this screen. It is set to null again when
	 * that upload fails, so addData stops treating the slot as pending.
	 */
	private String[] iconPath = new String[3];
	/**
	 * Keys already stored on the user model. They are used to show current images and to let the
	 * badge check pass without a new upload.
	 */
	private String[] iconKeys = new String[3];
	private UserInfoModel model;
	/**
	 * Placeholder image per slot, passed to bitmapTools.display while the stored image loads.
	 */
	private Integer[] defaultRes = {R.mipmap.img_addpic,R.mipmap.img_addpic_1,R.mipmap.img_addpic_2};
	private TextView chooseAddress;
	/**
	 * Mirrors the area checkbox. It is true for a stored area or one newly picked in
	 * AreaSelectActivity.
	 */
	private boolean isChoose = false;
	private ImageView check;
	/**
	 * Set only by the picker result in onActivityResult, so it stays null when the area merely
	 * came from the stored model.
	 */
	private AreaModel areaModel = null;
	private int width;
	private int margin;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_auth_doctor);
		initTop(this);
		getTitleText().setText("认证医生");
		getCommitBtn().setVisibility(View.GONE);
		model = mainApplication.getUserInfoModel();
		iconKeys[0] = model.getJobImg();
		iconKeys[1] = model.getCertificateImg1();
		iconKeys[2] = model.getCertificateImg2();

		// Side length in pixels of each photo: one tenth of the first getDPI value, times four, so
		// a value of 1080 gives 108 * 4 = 432.
		width = (int)Arith.div(new PhoneMsgUtil(this).getDPI()[0], 10, 0)*4;
		margin = PhoneMsgUtil.dip2px(this, 10);
		chooseAddress = (TextView)findViewById(R.id.choose_address);
		check = (ImageView)findViewById(R.id.check);
		// A stored area id pre-checks the box and shows the saved province and area text.
		if(!TextUtils.isEmpty(model.getAreaId())){
			isChoose = true;
			check.setImageResource(R.mipmap.checkbox_pressed);
			chooseAddress.setVisibility(View.VISIBLE);
			chooseAddress.setText(model.getpAreaAddress()+"  "+model.getAreaAddress());
		}
		findViewById(R.id.top_click).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Tapping a checked box clears the choice locally. Tapping an unchecked box opens
				// the picker with request code 1001, which onActivityResult matches.
				if(isChoose){
					isChoose = false;
					check.setImageResource(R.mipmap.checkbox_normal);
					chooseAddress.setVisibility(View.GONE);
					areaModel = null;
				}else{
					Intent intent = new Intent(AuthDoctorActivity.this, AreaSelectActivity.class);
					startActivityForResult(intent, 1001);
				}
			}
		});
		findViewById(R.id.btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				addData();
			}
		});
		// Each outer square is width + margin. The first slot pads left and top, the last pads
		// right and bottom, and the middle one pads nothing.
		initViewSize(R.id.image_parent_1,R.id.image_1,margin,margin,0,0);
		initViewSize(R.id.image_parent_2,R.id.image_2,0,0,0,0);
		initViewSize(R.id.image_parent_3,R.id.image_3,0,0,margin,margin);
		initPhotoSize(0,R.id.load_pic_1,R.id.load_pic_image_1,R.id.load_pic_progress_1,margin,margin,0,0);
		initPhotoSize(1,R.id.load_pic_2,R.id.load_pic_image_2,R.id.load_pic_progress_2,0,0,0,0);
		initPhotoSize(2,R.id.load_pic_3,R.id.load_pic_image_3,R.id.load_pic_progress_3,0,0,margin,margin);
	}

	private void initViewSize(int id,int imageId,int left,int top,int right,int bottom){
		LinearLayout.LayoutParams layoutParamsParent = new LinearLayout.LayoutParams(width+margin, width + margin);
		FrameLayout imageParent = (FrameLayout)findViewById(id);
		imageParent.setLayoutParams(layoutParamsParent);
		ImageView imageView = (ImageView)findViewById(imageId);
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(width,width);
		layoutParams.setMargins(left,top,right,bottom);
		imageView.setLayoutParams(layoutParams);
	}

	private void initPhotoSize(final int pos,int id,int imageId,int progressId,int left,int top,int right,int bottom){
		LinearLayout.LayoutParams layoutParamsParent = new LinearLayout.LayoutParams(width+margin, width + margin);
		RelativeLayout imageParent = (RelativeLayout)findViewById(id);
		imageParent.setLayoutParams(layoutParamsParent);
		final ImageView imageView = (ImageView)findViewById(imageId);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width,width);
		layoutParams.setMargins(left,top,right,bottom);
		imageView.setLayoutParams(layoutParams);
		// Only fetches a remote image when a key is stored. Otherwise the layout's own image
		// stays.
		if(iconKeys[pos]!=null){
			bitmapTools.display(imageView,"http://files.example/"+iconKeys[pos],defaultRes[pos]);
		}
		final TextView progressText = (TextView) findViewById(progressId);
		progressText.setVisibility(View.GONE);
		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// A new dialog is created per tap and kept in the field so onActivityResult can
				// hand it the camera or gallery result.
				dialog = new TakePhotoDialog(AuthDoctorActivity.this);
				dialog.setCallback(new TakePhotoDialog.TakePhotoCallback() {
					@Override
					public void setShowViewCallBack(Drawable drawable, String path) {
						// The path is recorded before the upload starts, so addData treats this
						// slot as pending until success or error.
						iconPath[pos] = path;
						ImageUtilForNative imageUtilForNative =new ImageUtilForNative(AuthDoctorActivity.this,3);
						imageUtilForNative.displayFromPath(imageView, path);
						progressText.setVisibility(View.VISIBLE);
						UpdataEntity updataEntity = new UpdataEntity(httpTools, new UploadCallback() {
							@Override
							public void start() {
							}

							@Override
							public void progress(long progress, long total) {
								// Computed in float to avoid integer overflow and truncation, for
								// example 512 of 2048 bytes gives 25.
								final int percent = (int) ((((float) progress) * 100) / total);
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										progressText.setText(percent+"%");
									}
								});
							}

							@Override
							public void success(String string) {
								LogUtil.error("success:" + string);
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										progressText.setText("完成");
									}
								});
								// addData later reads this key to decide the slot is finished and
								// to send it.
								upCompleteKeys[pos] = string;
							}

							@Override
							public void onError(Exception e) {
								LogUtil.error("onError:" + e.getMessage());
								iconPath[pos] = null;
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										progressText.setText("失败");
									}
								});
							}
						});
						// Uploads with the account token, and the callbacks above report back for
						// this slot only.
						updataEntity.updata(path, mainApplication.getAccount().getToken(),"doctor");
					}
				});
				dialog.buildSettingDialog();
			}
		});
	}

	/**
	 * 添加数据
	 */
	private void addData(){
		final RequestInfo info = new RequestInfo();
		info.url= "https://api.example:3000/iface/token/doctor/expand/save";
		// Refuses to submit while a picked photo has a path but no server key yet.
		if(!TextUtils.isEmpty(iconPath[0])&&TextUtils.isEmpty(upCompleteKeys[0])){
			ToolsUtil.makeToast(this, "工作牌图片正在上传，请稍后...");
			return;
		}
		// && binds tighter than ||, so either certificate still uploading blocks submission.
		if(!TextUtils.isEmpty(iconPath[1])&&TextUtils.isEmpty(upCompleteKeys[1])||!TextUtils.isEmpty(iconPath[2])&&TextUtils.isEmpty(upCompleteKeys[2])){
			ToolsUtil.makeToast(this, "证书图片正在上传，请稍后...");
			return;
		}
		boolean changed = false;
		final UserInfoModel userInfoModel = mainApplication.getUserInfoModel();
		// The badge is required: either a new upload or an existing stored key must exist.
		// Certificates are optional.
		if(TextUtils.isEmpty(upCompleteKeys[0])){
			if(TextUtils.isEmpty(iconKeys[0])){
				ToolsUtil.makeToast(this, "工作牌图片为空，请选择");
				return;
			}
		}else{
			changed = true;
			info.params.put("jobImg", upCompleteKeys[0]);
			userInfoModel.setJobImg(upCompleteKeys[0]);
		}
		if(!TextUtils.isEmpty(upCompleteKeys[1])){
			changed = true;
			info.params.put("certificateImg1", upCompleteKeys[1]);
			userInfoModel.setCertificateImg1(upCompleteKeys[1]);
		}
		if(!TextUtils.isEmpty(upCompleteKeys[2])){
			changed = true;
			info.params.put("certificateImg2", upCompleteKeys[2]);
			userInfoModel.setCertificateImg2(upCompleteKeys[2]);
		}
		// The area is sent only when a new one was picked on this screen, because a stored area
		// leaves areaModel null.
		if(isChoose){
			if(areaModel!=null){
				info.params.put("areaId",areaModel.getUuid());
				changed = true;
			}
		}
		// With nothing new to send, the screen closes with RESULT_OK and makes no request.
		if(!changed){
			Intent intent = new Intent();
			setResult(RESULT_OK,intent);
			ScreenManager.getScreenManager().popActivity(this);
		}else{
			info.headers.put("token",mainApplication.getAccount().getToken());
			httpTools.post(info, new HttpCallback() {

				@Override
				public void onStart() {
					spotsDialog.show();
				}
				@Override
				public void onFinish() {
					spotsDialog.cancel();
				}

				@Override
				public void onResult(String string) {
					LogUtil.error("onResult:" + string);
					try {
						String[] strs = ParentActivity.parseJsonContent(string);
						if(BaseSimpleConstants.isOK(strs[0])){
							//认证中
							userInfoModel.setAuthentication(0);
							// Authentication 0 is written back to the application's user model so
							// other screens see the pending state.
							mainApplication.setUserInfoModel(userInfoModel);
							ToolsUtil.makeToast(AuthDoctorActivity.this,"提交成功,请等待审核，谢谢");
							Intent intent = new Intent();
							setResult(RESULT_OK,intent);
							ScreenManager.getScreenManager().popActivity(AuthDoctorActivity.this);
						}else{
							// strs[1] carries the server's message for a non-OK status.
							ToolsUtil.makeToast(AuthDoctorActivity.this,strs[1]);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						ToolsUtil.makeToast(AuthDoctorActivity.this,"解析错误，设置失败");
					}
				}

				@Override
				public void onError(Exception e) {
					LogUtil.error("onError:"+e.getMessage());
					ToolsUtil.makeToast(AuthDoctorActivity.this,"解析错误，请稍后重试");
				}

				@Override
				public void onCancelled() {
				}

				@Override
				public void onLoading(long l, long l2) {

				}
			});
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Forwarded first so photo results reach the dialog whatever the request code.
		if(dialog!=null)
			dialog.result(requestCode, resultCode, data);
		// Handles only the area picker's successful result, and fills the label from the returned
		// area name and model address.
		if(RESULT_OK==resultCode&&1001==requestCode){
			areaModel = data.getParcelableExtra("model");
			String areaName = data.getStringExtra("areaName");
			isChoose = true;
			chooseAddress.setVisibility(View.VISIBLE);
			chooseAddress.setText(areaName+"  "+areaModel.getAddress());
			check.setImageResource(R.mipmap.checkbox_pressed);
		}
	}


	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(ToolsUtil.getClassName(getClass())); //统计页面
		MobclickAgent.onResume(this);          //统计时长
	}
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(ToolsUtil.getClassName(getClass()));
		MobclickAgent.onPause(this);
	}
}
