/*
 * Finds the device location with the AMap location API and, on the first good fix, asks the server
 * for nearby cases and opens NearbyPatientActivity with them. Updates are requested in init with a
 * 30 second period and a 15 metre distance. onLocationChanged stores the address and coordinates,
 * stops updates and calls getData, which reads coord. The nearby button restarts the same request,
 * and onDestroy stops it.
 */
package cn.drateria.edao.doctor.activity;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.drateria.edao.doctor.R;
import cn.drateria.edao.doctor.application.MainApplication;
import cn.drateria.edao.doctor.application.ParentActivity;
import cn.drateria.edao.doctor.model.DiagnoseModel;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.android.volley.ext.HttpCallback;
import com.android.volley.ext.RequestInfo;
import com.google.gson.reflect.TypeToken;
import com.nigel.library.constants.BaseSimpleConstants;
import com.nigel.library.util.LogUtil;
import com.nigel.library.util.ToolsUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import org.json.JSONException;

public class MyLocationActivity extends ParentActivity implements
AMapLocationListener {

	private View nowParent;
	private TextView addressview;

	private TextView textView;// 定位信息

	/**
	 * Multiplied by 1000 where it is used, giving 30000 ms.
	 */
	private int spaceTime = 30;// 定位周期(单位:秒)
	private LocationManagerProxy mLocationManagerProxy;
	/**
	 * Stays null until the first good fix; the location button takes null to mean the search is
	 * still running.
	 */
	private String addressText = null;
	/**
	 * Latitude at index 0 and longitude at index 1, both null until a fix arrives.
	 */
	private Double[] coord = new Double[2];

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_location);
		initTop(this);
		getCommitBtn().setVisibility(View.GONE);
		getTitleText().setText("患者");
		textView = (TextView) findViewById(R.id.location_tag);
		addressview = (TextView) findViewById(R.id.location_now);
		nowParent = findViewById(R.id.location_now_parent);
		nowParent.setVisibility(View.VISIBLE);
		findViewById(R.id.location_position).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (addressText == null) {
					ToolsUtil.makeToast(MyLocationActivity.this, "正在获取您的位置，请稍后...");
				} else {
					nowParent.setVisibility(View.VISIBLE);
				}
			}
		});
		findViewById(R.id.nearby_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Removing before requesting again keeps a single registration of this listener.
				mLocationManagerProxy.removeUpdates(MyLocationActivity.this);
				mLocationManagerProxy.requestLocationData("lbs", spaceTime * 1000, 15f, MyLocationActivity.this);
				textView.setText("正在请求地理位置...");
			}
		});
		textView.setText("正在请求地理位置...");
		init();
	}


	private void init() {
		mLocationManagerProxy = LocationManagerProxy.getInstance(this);
		// 每隔固定时间发起一次定位请求，定位成功后调用removeUpdates()取消
		mLocationManagerProxy.requestLocationData("lbs", spaceTime * 1000, 15f, this);
	}

	@Override
	public void onLocationChanged(AMapLocation amapLocation) {
		// Only a non-null fix with error code 0 is used; any other callback is ignored and updates
		// keep running.
		if (amapLocation != null && amapLocation.getAMapException().getErrorCode() == 0) {
			Double geoLat = amapLocation.getLatitude();
			Double geoLng = amapLocation.getLongitude();
			String address = amapLocation.getAddress();
			LogUtil.error(geoLat+":"+geoLng+";"+address);
			textView.setText("正在搜索附近的健康问题");

			addressText = address;
			addressview.setText(addressText);
			coord[0] = geoLat;
			coord[1] = geoLng;
			// Stops further fixes so each request leads to one lookup.
			mLocationManagerProxy.removeUpdates(this);
			getData();
		}
	}
	private void getData(){
		RequestInfo info=new RequestInfo();
		info.url="https://api.example:3000/iface/token/message/shortcut/list";
		// Coordinates are sent in their Double string form.
		info.params.put("latitude", coord[0]+"");
		info.params.put("longitude", coord[1]+"");
		info.headers.put("token", ((MainApplication) getApplication()).getAccount().getToken());
		httpTools.post(info, new HttpCallback() {
			@Override
			public void onStart() {
			}
			
			@Override
			public void onFinish() {
				
			}
			
			@Override
			public void onResult(String result) {
				LogUtil.error("onResult:"+result);
				try {
					String[] parstr=parseJsonContent(result);
					if(BaseSimpleConstants.isOK(parstr[0])){
						// The data part is a JSON array of DiagnoseModel, passed whole to the next
						// screen as parcelables.
						ArrayList<DiagnoseModel> models=gson.fromJson(parstr[1], new TypeToken<ArrayList<DiagnoseModel>>(){}.getType());
						Intent intent=new Intent(MyLocationActivity.this,NearbyPatientActivity.class);
						intent.putParcelableArrayListExtra("models", models);
						startActivity(intent);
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
			@Override
			public void onLoading(long count, long current) {
				
			}
		});
	}
	
	@Override
	protected void onDestroy() {
		// 移除定位请求
		mLocationManagerProxy.removeUpdates(this);
		super.onDestroy();
	}

	/**
	 * These android.location callbacks are required by the listener interface and do nothing here.
	 */
	@Override
	public void onLocationChanged(Location amapLocation) {

	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {

	}

	@Override
	public void onProviderEnabled(String provider) {

	}

	@Override
	public void onProviderDisabled(String provider) {

	}
	@Override
	public void onResume(){
		super.onResume();
		// Analytics page timing starts here and ends in onPause.
		MobclickAgent.onPageStart(ToolsUtil.getClassName(getClass()));
		MobclickAgent.onResume(this);
	}
	@Override
	public void onPause(){
		super.onPause();
		MobclickAgent.onPageEnd(ToolsUtil.getClassName(getClass()));
		MobclickAgent.onPause(this);
	}
}
