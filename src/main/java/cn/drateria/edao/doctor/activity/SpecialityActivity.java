/*
 * Edits a doctor's professional details. Hospital is typed directly, while department, job title,
 * education and dissertation are chosen in child activities whose results come back through
 * onActivityResult under request codes 3001 to 3005. Department and job-title picks are held in
 * fields until the next button is pressed, while dissertation and education are written straight
 * into the user info model. addData sends only hospital, job title and department, and only when
 * they differ from the model. After that request succeeds, or right away if nothing changed, it
 * opens the authentication screen with code 3004, whose OK result this activity then sets as its
 * own result.
 */
package cn.drateria.edao.doctor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import cn.drateria.edao.doctor.R;
import cn.drateria.edao.doctor.application.ParentActivity;
import cn.drateria.edao.doctor.model.DepartmentsModel;
import cn.drateria.edao.doctor.model.UserInfoModel;

import com.android.volley.ext.HttpCallback;
import com.android.volley.ext.RequestInfo;
import com.nigel.library.constants.BaseSimpleConstants;
import com.nigel.library.util.LogUtil;
import com.nigel.library.util.ToolsUtil;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;

public class SpecialityActivity extends ParentActivity implements View.OnClickListener {

	/**
	 * Loaded from the application at creation; the picker results and a successful save update it.
	 */
	private UserInfoModel userInfoModel;
	private EditText hospitalEdit;
	private TextView departmentText,jobTitalText,dissertationText;
	private InputMethodManager inputMethodManager;
	
	/**
	 * Department picked in this session; it is null until a 3001 result arrives, and addData
	 * treats null as no change.
	 */
	private DepartmentsModel departmentsModel;
	/**
	 * Job title picked through 3002; null or empty is treated as unchanged.
	 */
	private String jobTitle;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_speciality);
		initTop(this);
		getTitleText().setText("专业信息");
		getCommitBtn().setText("下一步");
		getCommitBtn().setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				addData();
			}
		});
		
		userInfoModel=mainApplication.getUserInfoModel();
		hospitalEdit=(EditText)findViewById(R.id.hospital);
		departmentText=(TextView)findViewById(R.id.department);
		jobTitalText=(TextView)findViewById(R.id.jobTital);
		dissertationText=(TextView)findViewById(R.id.dissertation);
		
		findViewById(R.id.hospital_layout).setOnClickListener(this);
		findViewById(R.id.department_layout).setOnClickListener(this);
		findViewById(R.id.jobTital_layout).setOnClickListener(this);
		findViewById(R.id.education_layout).setOnClickListener(this);
		findViewById(R.id.dissertation_layout).setOnClickListener(this);
		
		inputMethodManager=(InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		setDataInView();
	}
	
	
	
	private void setDataInView(){
		
		if (!TextUtils.isEmpty(userInfoModel.getHospital())) {
			hospitalEdit.setText(userInfoModel.getHospital());
		}
		
		//科室
		if (TextUtils.isEmpty(userInfoModel.getDepartmentsId())) {
			departmentText.setText("点击设置");
		}else {
			departmentText.setText(userInfoModel.getDepartmentsName());
		}
		
		//职称
		if (TextUtils.isEmpty(userInfoModel.getJobTitle())) {
			jobTitalText.setText("点击设置");
		}else {
			jobTitalText.setText(userInfoModel.getJobTitle());
		}
		dissertationText.setText(userInfoModel.getDissertation());
		
		
	}
	private void addData(){
		boolean isEdit=false;
		
		RequestInfo info=new RequestInfo();
		info.url="https://api.example:3000/iface/token/doctor/expand/save";
		String hospital=hospitalEdit.getEditableText().toString();
		// For example, if the model hospital is "A" and the field says "A", nothing is sent; if
		// the field says "B", it is sent and isEdit becomes true. An empty field is never sent, so
		// clearing it keeps the old value.
		if (!TextUtils.isEmpty(hospital)&&!hospital.equals(userInfoModel.getHospital())) {
			isEdit=true;
			info.params.put("hospital", hospital);
		}
		if (!TextUtils.isEmpty(jobTitle)&&!jobTitle.equals(userInfoModel.getJobTitle())) {
			isEdit=true;
			info.params.put("jobTitle", jobTitle);
		}
		// Compares by department name but sends the uuid as departmentsId.
		if (departmentsModel!=null&&!departmentsModel.getName().equals(userInfoModel.getDepartmentsName())) {
			isEdit=true;
			info.params.put("departmentsId", departmentsModel.getUuid());
		}
		
		LogUtil.error("sss:"+userInfoModel.getHospital());
		LogUtil.error("sss:"+userInfoModel.getDepartmentsId());
		// && binds tighter than ||, so this blocks when the hospital is empty in both the field
		// and the model, or when no department has been picked and the model has no department id.
		if (TextUtils.isEmpty(hospital)&&TextUtils.isEmpty(userInfoModel.getHospital())||departmentsModel==null&&TextUtils.isEmpty(userInfoModel.getDepartmentsId())) {
			ToolsUtil.makeToast(this, "请填写完整的专业信息");
			return;
		}
		
		// With no changed values to upload, it skips the request and goes straight to the next
		// step.
		if (!isEdit) {//没有编辑,直接进入下按
			
			Intent intent=new Intent(activity, AuthDoctorActivity.class);
			startActivityForResult(intent, 3004);
		}else {
			
			info.headers.put("token", mainApplication.getAccount().getToken());
			httpTools.post(info, new HttpCallback() {
				
				@Override
				public void onStart() {
					spotsDialog.show();
				}
				
				@Override
				public void onResult(String string) {
					LogUtil.error("onResult:"+string);
					try {
						String[]strs=parseJsonContent(string);
						if (BaseSimpleConstants.isOK(strs[0])) {
							// Copies into the model only the values that were actually sent,
							// checked through the params map. Authentication is then set to 0 and
							// the model is stored back on the application.
							if (info.params.containsKey("hospital")) userInfoModel.setHospital(hospital);
							if (info.params.containsKey("jobTitle")) userInfoModel.setJobTitle(jobTitle);
							if (info.params.containsKey("departmentsId")) {
								userInfoModel.setDepartmentsId(departmentsModel.getUuid());
								userInfoModel.setDepartmentsName(departmentsModel.getName());
							}
							userInfoModel.setAuthentication(0);
							mainApplication.setUserInfoModel(userInfoModel);
							
							Intent intent=new Intent(activity, AuthDoctorActivity.class);
							startActivityForResult(intent, 3004);
						}else {
							ToolsUtil.makeToast(SpecialityActivity.this, strs[1]);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						ToolsUtil.makeToast(SpecialityActivity.this, "解析错误，设置失败");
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
				public void onError(Exception error) {
					LogUtil.error("onError:"+error.getMessage());
					ToolsUtil.makeToast(SpecialityActivity.this, "解析错误，请稍后重试");
				}
				
				@Override
				public void onCancelled() {
					
				}
			});
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		LogUtil.error("requestCode:"+requestCode+";"+resultCode);
		// Request codes map to the rows: 3001 department, 3002 job title, 3003 dissertation, 3005
		// education; each is handled only when the result is RESULT_OK.
		if (resultCode==RESULT_OK&&requestCode==3001) {//科室
			
			departmentsModel=data.getParcelableExtra("model");
			departmentText.setText(departmentsModel.getName());
			
		}else if (resultCode==RESULT_OK&&requestCode==3002) {//职称
			
			jobTitle=data.getStringExtra("string");
			jobTitalText.setText(jobTitle );

		}else if (resultCode==RESULT_OK&&requestCode==3003) {
			
			String string = data.getStringExtra("string");
			userInfoModel.setDissertation(string);
			dissertationText.setText(string);
		}else if (resultCode==RESULT_OK&&requestCode==3005) {
			userInfoModel.setEducation(data.getStringExtra("string"));
		} if (resultCode==RESULT_OK&&requestCode==3004) {
			
			Intent intent = new Intent();
			setResult(RESULT_OK,intent);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.hospital_layout:
			hospitalEdit.requestFocus();
			// Tapping the hospital row focuses the edit field and forces the soft keyboard open.
			inputMethodManager.showSoftInput(hospitalEdit, InputMethodManager.SHOW_FORCED);
			break;
		case R.id.department_layout:
			Intent intent=new Intent(this, UserRefreshListSelectActivity.class);
			startActivityForResult(intent, 3001);
			break;
		case R.id.jobTital_layout:
			Intent intent2=new Intent(this, UserListSelectActivity.class);
			// The type extra tells the uses apart: 1 for the job-title list here, 3 for education
			// and 2 for dissertation in the editor, which also receives the current text as
			// "string".
			intent2.putExtra("type", 1);
			startActivityForResult(intent2, 3002);
			break;
		case R.id.education_layout:
			Intent intent4=new Intent(this, UserMangerEditActivity.class);
			intent4.putExtra("type", 3);
			intent4.putExtra("string", userInfoModel.getEducation());
			startActivityForResult(intent4, 3005);
			break;
		case R.id.dissertation_layout:
			Intent intent3=new Intent(this, UserMangerEditActivity.class);
			intent3.putExtra("type", 2);
			intent3.putExtra("string", userInfoModel.getDissertation());
			startActivityForResult(intent3, 3003);
			break;
		}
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
