/*
 * Shows the DiagnoseModel list passed in the "models" intent extra as swipeable pages, one per
 * model, with a row of dot indicators under the pager. Each model is paired with its own inflated
 * page view in a map that PatientViewPagerAdapter receives, and each page change moves the checked
 * dot. The layout is shared with a list screen, so the list is hidden and the pager and dots are
 * shown. When the list is empty an EmptyView message appears instead; pausing the screen stops any
 * sound the adapter is playing.
 */
package cn.drateria.edao.doctor.activity;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.drateria.edao.doctor.R;
import cn.drateria.edao.doctor.adapter.PatientViewPagerAdapter;
import cn.drateria.edao.doctor.application.ParentActivity;
import cn.drateria.edao.doctor.model.DiagnoseModel;
import cn.drateria.edao.doctor.view.EmptyView;

import com.nigel.library.util.ToolsUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ReservationPagerActivity extends ParentActivity{
	private ViewPager viewPager;
	private LinearLayout pointers;
	private PatientViewPagerAdapter adapter;
	/**
	 * One entry per model, with keys "view" (the inflated page layout) and "model"; filled in
	 * onCreate before the adapter is created, in the same order as models.
	 */
	private List<HashMap<String,Object>> list=new ArrayList<HashMap<String, Object>>();
	private ArrayList<DiagnoseModel> models;
	private ImageView[] imageViews;
	private int selectPage=0;
	EmptyView emptyView;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		models = getIntent().getParcelableArrayListExtra("models");
		setContentView(R.layout.activity_nearby_patient);
		initTop(this);
		getCommitBtn().setVisibility(View.GONE);
		getTitleText().setText("患者");
		// Page views must exist before the adapter is built a few lines below, since it is handed
		// this list.
		for (int i = 0; i < models.size(); i++) {			
			initView(models.get(i));
		}
		pointers=(LinearLayout) findViewById(R.id.pager_pointer);
		viewPager=(ViewPager) findViewById(R.id.pager_vp);
		findViewById(R.id.nearby_questions).setVisibility(View.GONE);//共用布局：显示翻页，隐藏列表
		viewPager.setVisibility(View.VISIBLE);
		pointers.setVisibility(View.VISIBLE);
		viewPager.setPageTransformer(true, new DepthPageTransformer());
		adapter=new PatientViewPagerAdapter(list, this);
		viewPager.setAdapter(adapter);
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener(){
			@Override
			public void onPageScrollStateChanged(int state) {}
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
			@Override
			public void onPageSelected(int position) {
				// Only the dot at the selected position is checked and all others are reset, e.g.
				// selecting page 2 of 4 checks dot 2 and clears dots 0, 1 and 3.
				for (int i = 0; i < imageViews.length; i++) {
					if(i==position){
						imageViews[i].setImageResource(R.drawable.circle_nearby_checked);
					}else{
						imageViews[i].setImageResource(R.drawable.circle_nearby_normal);
					}
				}
				selectPage=position;
			}
		});
		// Dots are created after the listener is set, one per model, still inside onCreate so they
		// exist before the user can swipe.
		initPointerView(models.size());
	}
	private void initView(DiagnoseModel model){
		View view = View.inflate(this, R.layout.view_nearbypatient,null);
		HashMap<String, Object> map=new HashMap<String, Object>();
		map.put("view", view);
		map.put("model", model);
		list.add(map);
	}
	private void initPointerView(int count){
		// The first dot starts checked to match the pager's initial page 0; each dot's layout is
		// appended to the pointers row.
		imageViews=new ImageView[count];
		for (int i = 0; i < count; i++) {
			View view=View.inflate(this, R.layout.nearby_icon_image,null);
			ImageView image=(ImageView) view.findViewById(R.id.image);
			if(i==0){
				image.setImageResource(R.drawable.circle_nearby_checked);
			}else{
				image.setImageResource(R.drawable.circle_nearby_normal);
			}
			imageViews[i]=image;
			pointers.addView(view);
		}
		emptyView=(EmptyView) findViewById(R.id.empty);
		// Zero models means no pages and no dots, so the empty message is shown instead.
		if(count==0){
			emptyView.setText("暂时还没有问诊信息哦");
			emptyView.setVisibility(View.VISIBLE);
		}else{
			emptyView.setVisibility(View.GONE);
		}
	}
	/**
	 * Fades and shrinks the page on the right while it is revealed, leaving the left page with the
	 * normal slide.
	 */
	public class DepthPageTransformer implements ViewPager.PageTransformer {  
	    private float MIN_SCALE = 0.75f;  
	      
	    public void transformPage(View view, float position) {  
	        int pageWidth = view.getWidth();  	          
	        if (position < -1) { // [-Infinity,-1)  
	            // This page is way off-screen to the left.  
	            view.setAlpha(0);  
	        } else if (position <= 0) { // [-1,0]  
	            // Use the default slide transition when moving to the left page  
	            view.setAlpha(1);  
	            view.setTranslationX(0);  
	            view.setScaleX(1);  
	            view.setScaleY(1);  
	        } else if (position <= 1) { // (0,1]  
	        	// Offsetting by -position times the width cancels the pager's own sliding, so the
	        	// right page stays in place while it fades. E.g. position 0.5 gives alpha 0.5, a
	        	// translation of minus half the width and a scale of 0.75 + 0.25 * 0.5 = 0.875.
	        	view.setAlpha(1-position);  
	        	view.setTranslationX(pageWidth * -position);  
	        	//Scale the page down (between MIN_SCALE and 1)  
	        	float scaleFactor = MIN_SCALE + (1- MIN_SCALE) * (1 - Math.abs(position));  
	        	view.setScaleX(scaleFactor);  
	        	view.setScaleY(scaleFactor);    
	        } else { // (1,+Infinity]  
	            // This page is way off-screen to the right.  
	            view.setAlpha(0);  
	        }  
	    }  
	}
	/**
	 * @方法名：onResume
	 * @功能：开启页面计时
	 */
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(ToolsUtil
				.getClassName(this.getClass()));
		MobclickAgent.onResume(this);
	}

	/**
	 * @方法名：onPause
	 * @功能：停止页面计时
	 */
	@Override
	public void onPause() {
		super.onPause();
		// Stops adapter playback so audio does not continue after the screen leaves the
		// foreground.
		adapter.stopSound();
		MobclickAgent.onPageEnd(ToolsUtil
				.getClassName(this.getClass()));
		MobclickAgent.onPause(this);
	}
}
