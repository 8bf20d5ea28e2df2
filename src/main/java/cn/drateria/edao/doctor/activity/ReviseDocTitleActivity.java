/*
 * Lets the user edit the title of a DocModel passed in the "model" intent extra, using the
 * add-fast-reply layout with a 30-character limit and a live counter. The commit button rejects
 * empty text; otherwise it writes the text into the model and posts the model's fields, with the
 * account token, to the doctor save endpoint. Only an OK reply returns the updated model to the
 * caller as RESULT_OK and closes the screen through ScreenManager. A failed or unparsable reply
 * leaves the screen open.
 */
package cn.drateria.edao.doctor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.drateria.edao.doctor.R;
import cn.drateria.edao.doctor.application.ParentActivity;
import cn.drateria.edao.doctor.model.DocModel;

import com.android.volley.ext.HttpCallback;
import com.android.volley.ext.RequestInfo;
import com.nigel.library.constants.BaseSimpleConstants;
import com.nigel.library.util.LogUtil;
import com.nigel.library.util.ScreenManager;
import com.nigel.library.util.ToolsUtil;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;

public class ReviseDocTitleActivity extends ParentActivity{
	private DocModel docModel;
	private EditText editText;
	private TextView countText;
	/**
	 * Maximum title length, used both to truncate input and in the counter text.
	 */
	private int count=30;
	private Intent intent;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_addfastreply);
		intent=getIntent();
		initTop(this);
		docModel=intent.getParcelableExtra("model");
		getTitleText().setText("修改文章标题");
		TextView commit=getCommitBtn();
		commit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String content=editText.getEditableText().toString();
				if(TextUtils.isEmpty(content)){
					ToolsUtil.makeToast(ReviseDocTitleActivity.this, "内容为空");
				}else{
					// The model's title is changed before the request, so the model holds the new
					// text even if the save later fails.
					docModel.setTitle(content);
					reviseData();
				}
			}
		});
		editText=(EditText) findViewById(R.id.addfastreplay_edit);
		editText.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Longer text is cut back to the limit. The replace makes the watcher run again
				// with the shortened text, and that second pass updates the counter, e.g. pasting
				// 35 characters leaves 30 and shows 30/30.
				if(s.toString().length()>ReviseDocTitleActivity.this.count){
					s.replace(ReviseDocTitleActivity.this.count, s.length(), "");
				}else{
					countText.setText(s.length()+"/"+ReviseDocTitleActivity.this.count);
				}
			}
		});
		// Assigned after the watcher is registered but before any typing can trigger it, so the
		// watcher can use it.
		countText=(TextView) findViewById(R.id.addfastreplay_count);
		countText.setText("0/"+count);
	}
	private void reviseData(){
		RequestInfo requestInfo=new RequestInfo();
		requestInfo.url="https://clinic.example:3000/iface/token/definition/doctor/save";
		// Every field of the model is sent, not only the title, with type fixed to "doc".
		requestInfo.params.put("type", "doc");
		requestInfo.params.put("title", docModel.getTitle());
		requestInfo.params.put("img", docModel.getImg());
		requestInfo.params.put("url", docModel.getUrl());
		requestInfo.params.put("uuid", docModel.getUuid());
		// Requires a signed-in account on mainApplication, whose token goes in the request header.
		requestInfo.headers.put("token", mainApplication.getAccount().getToken());
		httpTools.post(requestInfo, new HttpCallback() {
			
			@Override
			public void onStart() {
				
			}
			
			@Override
			public void onResult(String string) {
				LogUtil.error("onResult:"+string);
				try {
					if(BaseSimpleConstants.isOK(parseJsonContent(string)[0])){
						intentTo(docModel);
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
			
			@Override
			public void onError(Exception e) {
				LogUtil.error("onError:"+e.getMessage());
			}
			
			@Override
			public void onCancelled() {
				
			}
		});
	}
	private void intentTo(DocModel model){
		// Reuses the launching intent to carry the updated model back through setResult before the
		// screen is popped.
		intent.putExtra("model", model);
		setResult(RESULT_OK, intent);
		ScreenManager.getScreenManager().popActivity(activity);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(ToolsUtil
				.getClassName(this.getClass()));
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(ToolsUtil
				.getClassName(this.getClass()));
		MobclickAgent.onPause(this);
	}
}
