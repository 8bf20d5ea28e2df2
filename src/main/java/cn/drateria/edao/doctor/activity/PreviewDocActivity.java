package cn.drateria.edao.doctor.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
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

import java.util.ArrayList;

import org.json.JSONException;

public class PreviewDocActivity extends ParentActivity {
	private WebView mWebView;
	private String url;
	private String titleStr;
	private TextView urlTextView;
	private String currentUrl;
	/**
	 * Navigation stack kept in step with back presses: one entry per loaded URL, popped on each
	 * in-page back.
	 */
	private ArrayList<String> urls=new ArrayList<>();

	/**
	 * First png or jpg resource the page loads; it stays null if none is loaded.
	 */
	private String image=null;
	
	/**
	 * The launching intent, reused in commit as the result intent.
	 */
	private Intent intent;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_preview_doc);
		initTop(this);
		getCommitBtn().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				addData();
			}
		});
		getTitleText().setText("发文章");
		intent=getIntent();
		url=intent.getStringExtra("url");
		
		urlTextView=(TextView) findViewById(R.id.previewdoc_url);
		
		mWebView = (WebView)findViewById(R.id.previewdoc_webview);
		
		
		mWebView.removeJavascriptInterface("searchBoxJavaBredge_");
			// 设置Web视图
		WebSettings webSettings = mWebView.getSettings();
		
		webSettings.setJavaScriptEnabled(true);// 支持js

		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);// 支持通过JS打开新窗口
		WebChromeClient chromeClient=new WebChromeClient(){
			@Override
			public void onReceivedTitle(WebView view, String title) {
				super.onReceivedTitle(view, title);
				LogUtil.error(title);
				// Only the first title received fills the field, so later pages do not overwrite
				// what the user typed.
				if (titleStr==null){
					titleStr=title;
					urlTextView.setText(titleStr);
				}
			}

			@Override
			public void onReceivedIcon(WebView view, Bitmap icon) {
				LogUtil.error("onReceivedIcon:"+icon.getByteCount());
				super.onReceivedIcon(view, icon);
			}

			@Override
			public void onReceivedTouchIconUrl(WebView view, String url, boolean precomposed) {
				super.onReceivedTouchIconUrl(view, url, precomposed);
				LogUtil.error("onReceivedTouchIconUrl:"+url);
			}


		};
		mWebView.setWebChromeClient(chromeClient);



		if(url.contains("http://")||url.contains("https://")){
			currentUrl=url;
		}else{
			currentUrl="http://"+url;
					}
		
		mWebView.loadUrl(currentUrl); // 加载网页
		
		urls.add(currentUrl);
		
		mWebView.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				LogUtil.info("111url=" + url);
				currentUrl=url;
				view.loadUrl(url);
				urls.add(url);
				return true;
			}

			@Override
			public void onLoadResource(WebView view, String url) {
				super.onLoadResource(view, url);
				if (image==null){
					// Checks the exact end of the URL, so an image URL followed by a query string
					// is not picked up.
					if (url.endsWith("png")||url.endsWith("jpg")){
						image=url;
					}
				}
			}
			
			
		});
		
		
	}
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean bool=true;
		if (keyCode == KeyEvent.KEYCODE_BACK){
			// When only the starting page is left, the screen closes; otherwise the WebView goes
			// back and the top entry is popped.
			if (urls.size()<=1){
				ScreenManager.getScreenManager().popActivity(this);
				bool=super.onKeyDown(keyCode, event);
			}else{
				mWebView.goBack();
				urls.remove(urls.size()-1);
			}
		}else{
			bool=super.onKeyDown(keyCode, event);
		}
		return bool;
	}



	private void addData(){
		final String title=urlTextView.getEditableText().toString();
		// An empty title shows a toast and sends no request.
		if (TextUtils.isEmpty(title)){
			ToolsUtil.makeToast(this,"请输入标题");
			return;
		}

		RequestInfo requestInfo=new RequestInfo();
		requestInfo.url= "https://doctor-api.example:3000/iface/token/definition/doctor/save";
		requestInfo.params.put("type","doc");
		requestInfo.params.put("title",title);
		LogUtil.error("image:"+image);
		// Sends the literal "image" when no picture was found, while the returned DocModel keeps
		// the raw value, which may be null.
		requestInfo.params.put("img",image==null?"image":image);
		requestInfo.params.put("url",currentUrl);
		requestInfo.headers.put("token",mainApplication.getAccount().getToken());
		httpTools.post(requestInfo,new HttpCallback(){
			@Override
			public void onStart() {

			}

			@Override
			public void onFinish() {

			}

			@Override
			public void onResult(String string) {
				LogUtil.error("onResult:"+string);
				String[] strs = null;
				try {
					strs = parseJsonContent(string);
					if (BaseSimpleConstants.isOK(strs[0])){
						DocModel docModel=new DocModel();
						docModel.setUrl(currentUrl);
						docModel.setTitle(title);
						// The server's payload is stored as the document's uuid.
						docModel.setUuid(strs[1]);
						docModel.setImg(image);
						commit(docModel);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onError(Exception e) {
				LogUtil.error("onError:" + e.getMessage());
			}

			@Override
			public void onCancelled() {

			}

			@Override
			public void onLoading(long count, long current) {

			}
		});
	}

	/**
	 * Attaches the model to the launching intent, sets RESULT_OK and closes this screen.
	 */
	private void commit(DocModel docModel){
		intent.putExtra("model", docModel);
		setResult(RESULT_OK, intent);
		ScreenManager.getScreenManager().popActivity(this);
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
