/*
 * Shows the doctor's saved quick replies in a pull-to-refresh list and lets the user add, revise
 * or bulk-delete them; the list is loaded from the server once, on creation. A header row starts
 * AddFastReplayActivity for a new reply. The adapter is given reviseRequestCode, so edits come
 * back through onActivityResult with the item's index. Multi-choice state lives in this activity,
 * and the adapter reads and changes it through the ChoiceModeCallback; the return button, the back
 * key and the header all leave that mode. Deleting removes the checked rows locally first, then
 * posts their uuids to the server.
 */
package cn.drateria.edao.doctor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.drateria.edao.doctor.R;
import cn.drateria.edao.doctor.adapter.FastAdapter;
import cn.drateria.edao.doctor.application.ParentActivity;
import cn.drateria.edao.doctor.model.FastReplyModel;

import com.android.volley.ext.HttpCallback;
import com.android.volley.ext.RequestInfo;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nigel.library.util.LogUtil;
import com.nigel.library.util.ScreenManager;
import com.nigel.library.util.ToolsUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FastReplyActivity extends ParentActivity {

	private PullToRefreshListView fastReplayView;
	private ListView listview;
	/**
	 * Request codes for onActivityResult: addRequestCode marks a new reply from the header row,
	 * and reviseRequestCode is handed to the adapter for edits of an existing row.
	 */
	private final int addRequestCode=1001;
	private final int reviseRequestCode=1002;
	/**
	 * Backing data for the adapter; index i here is the same index as in the adapter's isCheck
	 * array, which deleteItems relies on when removing rows.
	 */
	private ArrayList<FastReplyModel> list=new ArrayList<FastReplyModel>();
	private FastAdapter adapter;
	private boolean isMultiChoice = false;
	/**
	 * -1 means no row is selected; it is reset to -1 whenever multi-choice mode ends or a delete
	 * finishes.
	 */
	private int selectedPosition = -1;
	private TextView commitBtn;
	/**
	 * Sent as the page parameter by getData; this class never changes it from 1.
	 */
	private int page=1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fastreply);
		initTop(this);
		// In multi-choice mode the return button only leaves that mode; otherwise it pops this
		// activity from the screen stack.
		getreReturnBtn().setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(isMultiChoice){
					exitMultiChoiceMode();
				}else{
					ScreenManager.getScreenManager().popActivity(FastReplyActivity.this);
				}
			}
		});
		getTitleText().setText("选择快速回复");
		commitBtn = getCommitBtn();
		commitBtn.setText("删除");
		commitBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				deleteItems();
			}
		});
		// The delete button stays hidden until the adapter calls startMultiChoiceMode through the
		// callback.
		commitBtn.setVisibility(View.GONE);
		fastReplayView = (PullToRefreshListView) findViewById(R.id.fastreplay_list);
		listview = fastReplayView.getRefreshableView();
		fastReplayView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
			}
		});
		View header = View.inflate(this,R.layout.view_fastreplay_add, null);
		// Added before setAdapter so the add-reply row sits above every reply.
		listview.addHeaderView(header);
		adapter = new FastAdapter(list, this, reviseRequestCode);
		// The activity owns the selection state: the adapter reads and writes selectedPosition and
		// isMultiChoice only through these methods, and startMultiChoiceMode is how it switches
		// the screen into delete mode.
		adapter.setCallback(new FastAdapter.ChoiceModeCallback() {
			
			@Override
			public void setSelectedPosition(int pos) {
				selectedPosition = pos;
			}
			
			@Override
			public int getSelectedPosition() {
				return selectedPosition;
			}
			
			@Override
			public void selectNothing(boolean isNothing) {
				FastReplyActivity.this.selectNothing(isNothing);
			}
			
			@Override
			public boolean isMultiChoice() {
				return isMultiChoice;
			}
			
			@Override
			public void startMultiChoiceMode() {
				isMultiChoice = true;
				commitBtn.setVisibility(View.VISIBLE);
				adapter.setCreateIsCheck(true);
				adapter.notifyDataSetChanged();
			}
		});
		listview.setAdapter(adapter);
		header.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Any open multi-choice mode is closed first, so the list is in normal mode when
				// the add screen returns.
				if(isMultiChoice){
					exitMultiChoiceMode();
				}
				Intent intent = new Intent(FastReplyActivity.this,AddFastReplayActivity.class);
				startActivityForResult(intent, addRequestCode);
			}
		});
		getData();
	}
	
	/**
	 * Lets the adapter, and deleteItems, grey out the delete button when nothing is checked
	 * (isNothing true).
	 */
	public void selectNothing(boolean isNothing){
		if(isNothing){
			commitBtn.setEnabled(false);
		}else{
			commitBtn.setEnabled(true);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A new reply is inserted at index 0 so it shows first, directly under the header row.
		if(resultCode == RESULT_OK && requestCode == addRequestCode){
			FastReplyModel fastReplyModel=  data.getParcelableExtra("model");
			list.add(0, fastReplyModel);
			adapter.notifyDataSetChanged();
		}
		// An edited reply replaces the entry at the index the edit screen sends back as pos; a
		// missing pos (-1) leaves the list unchanged.
		if(resultCode == RESULT_OK && requestCode == reviseRequestCode){
			FastReplyModel fastReplyModel = data.getParcelableExtra("model");
			int pos = data.getIntExtra("pos", -1);
			if(pos!=-1){
				list.set(pos, fastReplyModel);
				adapter.notifyDataSetChanged();
			}
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		// In multi-choice mode, back only leaves that mode and does not close the screen; every
		// other key, or back in normal mode, goes to the default handling.
		if(keyCode == KeyEvent.KEYCODE_BACK && isMultiChoice){
			exitMultiChoiceMode();
			result = false;
		}else{
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(ToolsUtil.getClassName(this.getClass()));
		MobclickAgent.onPause(this);
	}


	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(ToolsUtil.getClassName(this.getClass()));
		MobclickAgent.onResume(this);
	}
	
	/**
	 * Hides the delete button and clears the selection, then flags the adapter through
	 * setCreateIsCheck(true) before redrawing.
	 */
	private void exitMultiChoiceMode(){
		isMultiChoice = false;
		commitBtn.setVisibility(View.GONE);
		selectedPosition = -1;
		adapter.setCreateIsCheck(true);
		adapter.notifyDataSetChanged();
	}
	
	

	private void deleteItems() {
		ArrayList<String> deletes=new ArrayList<String>();

		int checkedCount = adapter.getCheckedNum();
		int selected = 0;
		// Walks the check flags from the last index down, so that list.remove(i) never shifts an
		// index the loop has yet to visit. For example, with rows 1 and 3 checked, removing 3
		// first leaves row 1 at index 1. The uuids are therefore collected in reverse list order.
		for (int i = adapter.getIsCheck().length - 1; i >= 0; i--) {
			if (adapter.getIsCheck()[i]) {
				selected++;
				FastReplyModel m= list.get(i);
				LogUtil.error("m.getUuid():"+m.getUuid());
				deletes.add(m.getUuid());
				list.remove(i);
			}
		}
		// The new flag array is sized to the shortened list and holds all false values, so the
		// flags line up with the remaining rows.
		adapter.setIsCheck(new boolean[list.size()]);
		for (int i = 0; i < adapter.getIsCheck().length; i++) {
			adapter.getIsCheck()[i] = false;
		}
		selectNothing(true);
		adapter.setCheckedNum(0);
		selectedPosition = -1;
		adapter.setCreateIsCheck(true);
		// With no rows left there is nothing to select, so multi-choice mode ends here.
		if (list.size() == 0) {
			isMultiChoice = false;
			commitBtn.setVisibility(View.GONE);
		}
		adapter.notifyDataSetChanged();
		String msg;
		// selected counts the rows removed by the loop above, and checkedCount is the adapter's
		// own tally; for example, checkedCount 3 with selected 2 reports 1 failed item.
		if(selected == checkedCount){
			msg = "已成功删除 "+checkedCount+" 项";
		}else{
			msg = "删除完成，其中 "+(checkedCount-selected)+" 项删除失败";
		}
		ToolsUtil.makeToast(this, msg);
		// comma-separated uuids of the removed items
		StringBuffer buffer = new StringBuffer();
		// Adds a comma only between entries: [a, b] becomes "a,b", and an empty list gives an
		// empty string.
		for (int i=0;i<deletes.size();i++) {
			buffer.append(deletes.get(i));
			if(i!=deletes.size()-1){
				buffer.append(",");
			}
		}
		delData(buffer.toString());
	}
	
	/**
	 * Posts the joined uuids as the uuid parameter with the account token header. It runs after
	 * the local list is already updated, and its callbacks only log the response or the error
	 * message.
	 */
	private void delData(String uuids) {
		RequestInfo requestInfo = new RequestInfo();
		requestInfo.url = "https://api.example:3000/iface/token/definition/doctor/del";
		LogUtil.error("uuids:"+uuids);
		requestInfo.params.put("uuid", uuids);
		requestInfo.headers.put("token", mainApplication.getAccount().getToken());
		httpTools.post(requestInfo, new HttpCallback() {
			
			@Override
			public void onStart() {
				
			}
			
			@Override
			public void onResult(String arg0) {
				LogUtil.error("onResult:"+arg0);
			}
			
			@Override
			public void onLoading(long arg0, long arg1) {
			
			}
			
			@Override
			public void onFinish() {
				
			}
			
			@Override
			public void onError(Exception arg0) {
				LogUtil.error("onError:"+arg0.getMessage());
			}
			
			@Override
			public void onCancelled() {
				
			}
		});
	}
	
	/**
	 * Fetches the reply list (type "quice", current page) and appends the parsed entries to list
	 * without clearing it, so each call adds to what is shown.
	 */
	private void getData(){
		RequestInfo info = new RequestInfo();
		info.url = "https://api.example:3000/iface/token/definition/doctor";
		info.params.put("type", "quice");
		info.params.put("page", ""+page);
		info.headers.put("token", mainApplication.getAccount().getToken());
		httpTools.post(info, new HttpCallback() {
			
			@Override
			public void onStart() {
				
			}
			
			@Override
			public void onResult(String result) {
				LogUtil.error("onResult:"+result);
				try {
					// The second element returned by parseJsonContent is parsed as a JSON object;
					// its result field holds the reply array, which Gson turns into FastReplyModel
					// objects.
					String[] strings = parseJsonContent(result);
					JSONObject jsonObject = new JSONObject(strings[1]);
					String result2 = jsonObject.getString("result");
					List<FastReplyModel> fastReplyModels = gson.fromJson(result2, new TypeToken<List<FastReplyModel>>(){}.getType());
					list.addAll(fastReplyModels);
					LogUtil.error("list.s="+list.size());
					adapter.notifyDataSetChanged();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			@Override
			public void onLoading(long arg0, long arg1) {
				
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
	
}
