/*
 * Creates a new quick-reply text or edits an existing one. Edit mode is chosen by whether a
 * FastReplyModel arrives in the "model" extra. The commit button stores the typed text in the
 * model, and addData posts it. On success the model, now carrying the server's uuid, is returned
 * to the caller as the RESULT_OK data and the screen closes. The editor caps input at 140
 * characters and keeps an "n/140" counter.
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
import cn.drateria.edao.doctor.model.FastReplyModel;

import com.android.volley.ext.HttpCallback;
import com.android.volley.ext.RequestInfo;
import com.nigel.library.constants.BaseSimpleConstants;
import com.nigel.library.util.LogUtil;
import com.nigel.library.util.ScreenManager;
import com.nigel.library.util.ToolsUtil;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;

/**
 * 添加或者修改快速回复
 * @ClassName: AddFastReplayActivity 
 *
 */
public class AddFastReplayActivity extends ParentActivity {
	private int count = 140;
	private EditText editText;
	private TextView countText;
	private FastReplyModel fastReplyModel;
	private Intent intent;
	// 是否为修改已有的快速回复
	private boolean isRevise = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_addfastreply);
		intent = getIntent();
		fastReplyModel = intent.getParcelableExtra("model");
		// Fixed at launch. A model created later in the commit handler does not switch the screen
		// into edit mode.
		if (fastReplyModel != null) {
			isRevise = true;
		}else{
			isRevise = false;
		}
		
		initTop(this);
		if (isRevise) {
			getTitleText().setText("修改快速回复");
		} else {
			getTitleText().setText("添加快速回复");
		}
		TextView commit = getCommitBtn();
		commit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String content = editText.getEditableText().toString();
				if (TextUtils.isEmpty(content)) {
					ToolsUtil.makeToast(AddFastReplayActivity.this, "内容为空");
				} else {
					// In add mode the model is created on the first submit, so the server's reply
					// always has an object to store its uuid in.
					if (fastReplyModel == null) {
						fastReplyModel = new FastReplyModel();
					}
					fastReplyModel.setContent(content);
					addData();
				}
			}
		});

		editText = (EditText) findViewById(R.id.addfastreplay_edit);
		editText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// 超出字数上限时截断，否则刷新计数
				if (s.toString().length() > AddFastReplayActivity.this.count) {
					// Replacing the tail triggers this callback again, and that second pass
					// updates the counter at the limit, e.g. "140/140".
					s.replace(AddFastReplayActivity.this.count, s.length(), "");
				} else {
					countText.setText(s.length() + "/" + AddFastReplayActivity.this.count);
				}
			}
		});
		countText = (TextView) findViewById(R.id.addfastreplay_count);
		countText.setText("0/" + count);
	}

	/** 
	* @Title: addData 
	* @Description: 添加快速回复数据
	*/
	private void addData() {
		RequestInfo requestInfo = new RequestInfo();
		requestInfo.url = "https://api.example:3000/iface/token/definition/doctor/save";
		requestInfo.params.put("type", "quice");
		requestInfo.params.put("content", fastReplyModel.getContent());
		// Only edit mode sends uuid; a new reply goes out with just type and content.
		if (isRevise) {
			LogUtil.error("fastReplyModel.getUuid():"+fastReplyModel.getUuid());
			requestInfo.params.put("uuid", fastReplyModel.getUuid());
		}
		requestInfo.headers.put("token", mainApplication.getAccount().getToken());
		httpTools.post(requestInfo, new HttpCallback() {
			@Override
			public void onStart() {
				spotsDialog.show();
			}

			@Override
			public void onFinish() {
				spotsDialog.cancel();
			}

			@Override
			public void onLoading(long count, long current) {

			}

			@Override
			public void onResult(String s) {
				LogUtil.error("onResult:"+s);
				try {
					String[] strs = parseJsonContent(s);
					if(BaseSimpleConstants.isOK(strs[0])){
						// strs[1] is taken as the record's uuid and stored in the model before it
						// is handed back. A non-OK status or a parse failure shows nothing and
						// keeps the screen open.
						fastReplyModel.setUuid(strs[1]);
						intentTo(fastReplyModel);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					
				}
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

	/** 
	* @Title: intentTo 
	* @Description: 返回上一个界面
	*/
	private void intentTo(FastReplyModel fastReplyModel) {
		// The result travels back on the launching intent itself under the same "model" key it
		// arrived with.
		intent.putExtra("model", fastReplyModel);
		setResult(RESULT_OK, intent);
		ScreenManager.getScreenManager().popActivity(activity);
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
