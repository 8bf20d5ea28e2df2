/*
 * Shows the signed-in doctor's QR code, built from the account uid, with their name, hospital and
 * department beneath it, and offers a share dialog. The "fromUser" extra only changes the title
 * between the two entry points.
 */
package cn.drateria.edao.doctor.activity;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.drateria.edao.doctor.R;
import cn.drateria.edao.doctor.application.ParentActivity;
import cn.drateria.edao.doctor.dialog.AddPatientDialog;
import cn.drateria.edao.doctor.zxing.encoding.EncodingHandler;

import com.nigel.library.util.Arith;
import com.nigel.library.util.LogUtil;
import com.nigel.library.util.PhoneMsgUtil;
import com.nigel.library.util.ToolsUtil;
import com.umeng.analytics.MobclickAgent;

/**
 * 添加新患者（二维码或分享）
 * 
 */
public class AddNewPatientActivity extends ParentActivity {
	private AddPatientDialog dialog;
	TextView name,hospital,section;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_newpatient);
		initTop(this);
		// The shared top bar's commit button has no use on this screen, so it is hidden.
		getCommitBtn().setVisibility(View.GONE);
		boolean fromUser = getIntent().getBooleanExtra("fromUser", false);
		if (fromUser) {
			getTitleText().setText("我的二维码");
		} else {
			LogUtil.error(""+getTitleText());
			getTitleText().setText("新增患者");
		}

		ImageView imageView = (ImageView) findViewById(R.id.newpatient_qrcode);
		long time1 = System.currentTimeMillis();
		// 二维码边长取屏幕宽度的五分之四
		int width = (int) Arith.round(new PhoneMsgUtil(this).getDPI()[0] / 5f * 4f, 0);
		// createQRImage encodes the uid into an image and returns its path, which is then loaded
		// into the ImageView as a URI.
		String path = EncodingHandler.createQRImage(this, mainApplication.getAccount().getUid(), width, width, null);
		long time2 = System.currentTimeMillis();
		LogUtil.error("耗时：" + (time2 - time1));
		imageView.setImageURI(Uri.parse(path));
		findViewById(R.id.add_newpatient_share).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog = new AddPatientDialog(AddNewPatientActivity.this);
				dialog.build(mainApplication.getBaseUserModel().getNickName());
			}
		});
		name=(TextView) findViewById(R.id.name);
		name.setText(mainApplication.getBaseUserModel().getNickName());
		hospital=(TextView) findViewById(R.id.hospital);
		hospital.setText(mainApplication.getUserInfoModel().getHospital());
		section=(TextView) findViewById(R.id.section);
		section.setText(mainApplication.getUserInfoModel().getDepartmentsName());
	}

	@Override
	protected void onDestroy() {
		// Dismissing a still-open share dialog before super.onDestroy keeps its window from
		// outliving the activity.
		if (dialog != null && dialog.dialog.isShowing()) {
			dialog.dialog.dismiss();
		}
		super.onDestroy();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(ToolsUtil.getClassName(this.getClass()));
		MobclickAgent.onResume(this);

	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(ToolsUtil.getClassName(this.getClass()));
		MobclickAgent.onPause(this);

	}
}
