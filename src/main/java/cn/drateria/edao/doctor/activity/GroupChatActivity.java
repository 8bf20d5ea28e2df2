/*
 * Hosts a consultation session in two tabs, the chat room and the case description, both built
 * from the DiagnoseModel passed in the launching intent. The session id is stored on the
 * application as soon as the model is read. The title bar's commit button becomes a close action
 * only for the session's foreman, and only while the session is still open. Closing is done in
 * AddGroupDiagnoseActivity, whose result tells the chat fragment to close.
 */
package cn.drateria.edao.doctor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import cn.drateria.edao.doctor.R;
import cn.drateria.edao.doctor.adapter.FragmentAdapter;
import cn.drateria.edao.doctor.application.FragmentParentActivity;
import cn.drateria.edao.doctor.constants.MessageChatType;
import cn.drateria.edao.doctor.fragments.GroupDiagnoseChatFragment;
import cn.drateria.edao.doctor.fragments.GroupDiagnoseDesFragment;
import cn.drateria.edao.doctor.model.DiagnoseModel;
import cn.drateria.edao.doctor.view.NoScrollViewPager;

import com.nigel.library.util.LogUtil;
import com.nigel.library.widget.PagerSlidingTabStrip;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

public class GroupChatActivity extends FragmentParentActivity {
	
	private NoScrollViewPager viewPager;
	private DiagnoseModel model;
	private GroupDiagnoseChatFragment chatFragment;
	private GroupDiagnoseDesFragment desFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_group_chat);
		// The model extra must be present: the session id, foreman check, status and both
		// fragments' arguments are all read from it.
		model = getIntent().getParcelableExtra("model");
		mainApplication.setSeesion(model.getSessionid());
		initTop(this);
		getTitleText().setText("求助详情");
		// The button is shown only when the account uid equals the model's foreman and the status
		// is not consultation_close; every other case hides it.
		if(!mainApplication.getAccount().getUid().equals(model.getForeman())){
			getCommitBtn().setVisibility(View.GONE);
		}else{
			if(!model.getStatus().equals(MessageChatType.consultation_close.name())){
				getCommitBtn().setText("关闭问诊");
				getCommitBtn().setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(GroupChatActivity.this, AddGroupDiagnoseActivity.class);
						intent.putExtra("model", model);
						startActivityForResult(intent, 1001);
					}
				});
			}else{
				getCommitBtn().setVisibility(View.GONE);
			}
		}
		initFragment();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// isClose arrives as a string rather than a boolean; only the value "true" closes the
		// chat, and any other value leaves it open.
		if(resultCode == RESULT_OK && requestCode == 1001){
			String data2 = data.getStringExtra("isClose");
			if(data2.equals("true")){
				chatFragment.closeChat();
			}
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	private void initFragment(){
		ArrayList<String> titles = new ArrayList<>();
		ArrayList<Fragment> fragments = new ArrayList<>();
		PagerSlidingTabStrip tabStrip =  (PagerSlidingTabStrip) findViewById(R.id.tabstrip);
		viewPager = (NoScrollViewPager) findViewById(R.id.viewpager);

		titles.add("会诊室");
		titles.add("病情描述");
		chatFragment = new GroupDiagnoseChatFragment();
		Bundle bundle = new Bundle();
		bundle.putString("session", model.getSessionid());
		LogUtil.error("model.getStatus():"+model.getStatus());
		// The chat fragment receives the session id, whether the session is already closed, and
		// the participant list; the description tab gets only the initial messages.
		if(model.getStatus().equals(MessageChatType.consultation_close.name())){
			bundle.putBoolean("close", true);
		}else{
			bundle.putBoolean("close", false);
		}
		bundle.putParcelableArrayList("model", model.getUsers());
		chatFragment.setArguments(bundle);
		fragments.add(chatFragment);
		desFragment = new GroupDiagnoseDesFragment();
		Bundle bundle2 = new Bundle();
		bundle2.putParcelableArrayList("model", model.getInitMessage());
		desFragment.setArguments(bundle2);
		fragments.add(desFragment);
		// Titles and fragments are added in the same order, so tab 0 is the chat room and tab 1
		// the description.
		FragmentAdapter adapter = new FragmentAdapter(getSupportFragmentManager(), titles, fragments);
		viewPager.setAdapter(adapter);
		tabStrip.setViewPager(viewPager);
	}
	
	/**
	 * 设置ViewPager是否可以滚动
	 * @param canScroll
     */
	public void setViewPagerScrollable(boolean canScroll){
		viewPager.setScrollble(canScroll);
	}
	
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
