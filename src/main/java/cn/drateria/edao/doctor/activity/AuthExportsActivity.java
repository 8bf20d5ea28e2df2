/*
 * Lets a doctor replace two certificate page images, uploading each as soon as it is picked, then
 * posts the new keys to the server. Per-slot arrays hold the views, picked paths, finished upload
 * keys and the keys already on the user model. addData waits on pending uploads, requires each
 * page to have either a stored or a newly uploaded key, and posts only the changed ones. On
 * success the updated user model is returned in the "model" extra.
 */
package cn.drateria.edao.doctor.activity;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import cn.drateria.edao.doctor.R;
import cn.drateria.edao.doctor.application.ParentActivity;
import cn.drateria.edao.doctor.util.upload.UpdataEntity;
import cn.drateria.edao.doctor.util.upload.UploadCallback;

import com.android.volley.ext.HttpCallback;
import com.android.volley.ext.RequestInfo;
import com.nigel.library.constants.BaseSimpleConstants;
import com.nigel.library.util.ImageUtilForNative;
import com.nigel.library.util.LogUtil;
import com.nigel.library.util.ScreenManager;
import com.nigel.library.util.ToolsUtil;
import com.nigel.library.widget.dialog.TakePhotoDialog;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;

/**
 * 医生认证专长
 */
public class AuthExportsActivity extends ParentActivity {
	private TakePhotoDialog dialog;
	/**
	 * Views and arrays are indexed by page: 0 for the first certificate, 1 for the second.
	 */
	private ImageView[] imageViews = new ImageView[2];
	private ProgressBar[] progressBars = new ProgressBar[2];
	private String[] upCompleteKeys = new String[2];
	/**
	 * Picked local paths, cleared on upload failure so the page no longer counts as uploading.
	 */
	private String[] iconPath = new String[2];
	/**
	 * Keys already on the user model, used for display and for the required-page check.
	 */
	private String[] iconKeys = new String[2];
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_auth_exports);
		initTop(this);
		getCommitBtn().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				addData();
			}
		});
		iconKeys[0] = mainApplication.getUserInfoModel().getCertificateImg1();
		iconKeys[1] = mainApplication.getUserInfoModel().getCertificateImg2();
		imageViews[0] = (ImageView)findViewById(R.id.image1);
		imageViews[1] = (ImageView)findViewById(R.id.image2);
		progressBars[0] = (ProgressBar)findViewById(R.id.progress1);
		progressBars[1] = (ProgressBar)findViewById(R.id.progress2);
		initView(0);
		initView(1);
	}

	private void initView(final int pos){
		// Shows the stored image for this page by its key, then wires a tap to pick and upload a
		// replacement.
		bitmapTools.display(imageViews[pos],"http://files.example/"+iconKeys[pos]);
		imageViews[pos].setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog = new TakePhotoDialog(AuthExportsActivity.this);
				dialog.setCallback(new TakePhotoDialog.TakePhotoCallback() {
					@Override
					public void setShowViewCallBack(Drawable drawable, String path) {
						// Recording the path first makes addData wait until this upload succeeds
						// or fails.
						iconPath[pos] = path;
						ImageUtilForNative imageUtilForNative =new ImageUtilForNative(AuthExportsActivity.this,3);
						imageUtilForNative.displayFromPath(imageViews[pos], path);
						UpdataEntity updataEntity = new UpdataEntity(httpTools, new UploadCallback() {
							@Override
							public void start() {
							}
							@Override
							public void progress(long progress, long total) {
								// Percent in float math, for example 300 of 1200 gives 25, shown
								// on this page's ProgressBar.
								int percent = (int) ((((float) progress) * 100) / total);
								progressBars[pos].setProgress(percent);
							}

							@Override
							public void success(String string) {
								upCompleteKeys[pos] = string;
							}

							@Override
							public void onError(Exception e) {
								iconPath[pos] = null;
							}
						});
						// Uploads with the account token, and the results land in this page's slot
						// only.
						updataEntity.updata(path, mainApplication.getAccount().getToken(),"doctor");
					}
				});
				dialog.buildSettingDialogNoZoom();
			}
		});
	}

	/**
	 * 添加数据
	 */
	private void addData(){
		final RequestInfo info = new RequestInfo();
		info.url= "https://api.example:3000/iface/token/doctor/expand/save";
		// Blocks submission while either page has a path but no finished key.
		if(!TextUtils.isEmpty(iconPath[0])&&TextUtils.isEmpty(upCompleteKeys[0])){
			ToolsUtil.makeToast(this, "第一页图片正在上传，请稍后...");
			return;
		}
		if(!TextUtils.isEmpty(iconPath[1])&&TextUtils.isEmpty(upCompleteKeys[1])){
			ToolsUtil.makeToast(this, "第二页图片正在上传，请稍后...");
			return;
		}
		boolean changed = false;
		// Both pages are required, from either a new upload or a stored key. New keys are also
		// written into the application's user model before posting.
		if(TextUtils.isEmpty(upCompleteKeys[0])){
			if(TextUtils.isEmpty(iconKeys[0])){
				ToolsUtil.makeToast(this, "第一页图片为空，请选择");
				return;
			}
		}else{
			changed = true;
			info.params.put("certificateImg1", upCompleteKeys[0]);
			mainApplication.getUserInfoModel().setCertificateImg1(upCompleteKeys[0]);
		}
		if(TextUtils.isEmpty(upCompleteKeys[1])){
			if(TextUtils.isEmpty(iconKeys[1])){
				ToolsUtil.makeToast(this, "第二页图片为空，请选择");
				return;
			}
		}else{
			changed = true;
			info.params.put("certificateImg2", upCompleteKeys[1]);
			mainApplication.getUserInfoModel().setCertificateImg2(upCompleteKeys[1]);
		}
		// With no new keys, the screen closes without setting a result.
		if(!changed){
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
							ToolsUtil.makeToast(AuthExportsActivity.this,"提交成功,请等待审核，谢谢");
							Intent intent = new Intent();
							// Returns the user model, already updated with the new keys, to the
							// caller.
							intent.putExtra("model", mainApplication.getUserInfoModel());
							setResult(RESULT_OK, intent);
							ScreenManager.getScreenManager().popActivity(AuthExportsActivity.this);
						}else{
							ToolsUtil.makeToast(AuthExportsActivity.this,strs[1]);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						ToolsUtil.makeToast(AuthExportsActivity.this,"解析错误，设置失败");
					}
				}

				@Override
				public void onError(Exception e) {
					LogUtil.error("onError:"+e.getMessage());
					ToolsUtil.makeToast(AuthExportsActivity.this,"解析错误，请稍后重试");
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
		// Only relays results to the photo dialog, because this screen starts no other activity
		// for a result.
		if(dialog!=null)
			dialog.result(requestCode, resultCode, data);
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
