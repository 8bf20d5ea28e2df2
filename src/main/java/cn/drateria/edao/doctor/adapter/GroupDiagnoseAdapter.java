/*
 * Shows a list of consultations. Each row gets the text of the second initial message, the
 * creation date as month and day, and a status icon. Each row then fetches the family member's
 * profile with a token-authenticated POST. On a successful response the callback fills the name,
 * the age, the sex icon and the avatar into the holder captured for that row. A new request is
 * made on every getView call, including redraws of the same row.
 */
package cn.drateria.edao.doctor.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.drateria.edao.doctor.R;
import cn.drateria.edao.doctor.application.ParentActivity;
import cn.drateria.edao.doctor.constants.MessageChatType;
import cn.drateria.edao.doctor.model.DiagnoseModel;
import cn.drateria.edao.doctor.model.PatientModel;

import com.android.volley.ext.HttpCallback;
import com.android.volley.ext.RequestInfo;
import com.android.volley.ext.tools.BitmapTools;
import com.android.volley.ext.tools.HttpTools;
import com.google.gson.Gson;
import com.nigel.library.constants.BaseSimpleConstants;
import com.nigel.library.util.DateFormatUtil;
import com.nigel.library.util.LogUtil;

import java.util.List;

import org.json.JSONException;

public class GroupDiagnoseAdapter extends BaseAdapter {

	private Context context;
	private List<DiagnoseModel> lists;
	private HttpTools tools;
	private String token;
	private BitmapTools bitmapTools;

	public GroupDiagnoseAdapter(Context context, List<DiagnoseModel> lists, String token) {
		this.context = context;
		this.lists = lists;
		this.token = token;
		tools = new HttpTools(context);
		bitmapTools = new BitmapTools(context);
	}

	@Override
	public int getCount() {
		return lists.size();
	}

	@Override
	public Object getItem(int position) {
		return lists.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		// A recycled view is reused only when its holder was made for this same position;
		// otherwise a new layout is inflated.
		if (convertView == null || ((ViewHolder) convertView.getTag()).pos != position) {
			convertView = View.inflate(context, R.layout.item_group_diagnose, null);
			viewHolder = new ViewHolder();
			viewHolder.pos = position;
			viewHolder.icon = (ImageView) convertView.findViewById(R.id.icon);
			viewHolder.status = (ImageView) convertView.findViewById(R.id.status);
			viewHolder.name = (TextView) convertView.findViewById(R.id.name);
			viewHolder.old = (TextView) convertView.findViewById(R.id.old);
			viewHolder.time = (TextView) convertView.findViewById(R.id.time);
			viewHolder.content = (TextView) convertView.findViewById(R.id.content);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		DiagnoseModel model=lists.get(position);
		// Index 1 is read, so every model needs at least two initial messages or get throws
		// IndexOutOfBoundsException.
		viewHolder.content.setText(model.getInitMessage().get(1).getContentStr(context));
		// createTime is a millisecond string, shown as month and day, e.g. "03月15日".
		viewHolder.time.setText(DateFormatUtil.formatMsToString(Long.parseLong(model.getCreateTime()), "MM月dd日"));
		int res=0;
		// valueOf throws IllegalArgumentException for a status name that is not a MessageChatType
		// constant. Other constants leave res at 0, and the status image is left unchanged.
		switch (MessageChatType.valueOf(model.getStatus())) {
		case consultation_ready:
			res=R.mipmap.ic_wait;
			break;
		case consultation_talking:
			res=R.mipmap.ic_diagnoseing;
			break;
		case consultation_close:
			res=R.mipmap.ic_finish;
			break;
		default:
			break;
		}
		if(res!=0) viewHolder.status.setImageResource(res);
		getUserMsg(model.getFamilyId(),viewHolder);
		return convertView;
	}
	
	/**
	 * The fields are filled only if the response reports success; parse failures are printed, and
	 * errors are ignored, leaving the row's previous text and images.
	 */
	private void getUserMsg(String uuid,final ViewHolder viewHolder){
		RequestInfo requestInfo = new RequestInfo();
		requestInfo.url = "https://api.example:3000/iface/token/user/family/get";
		requestInfo.params.put("uuid", uuid);
		requestInfo.headers.put("token", token);
		tools.post(requestInfo, new HttpCallback() {

			@Override
			public void onStart() {
			}

			@Override
			public void onResult(String result) {
				LogUtil.error("onResult :" + result);
				try {
					// The first element is the status code checked by isOK, and the second is the
					// JSON payload parsed into PatientModel.
					String[] contents = ParentActivity.parseJsonContent(result);
					if (BaseSimpleConstants.isOK(contents[0])) {
						PatientModel patientModel=new Gson().fromJson(contents[1], PatientModel.class);
						viewHolder.name.setText(patientModel.getName());
						viewHolder.old.setText(patientModel.getShowAge());
						// Sex 1 shows the male icon; any other value shows the female icon.
						if(patientModel.getSex()==1){
							viewHolder.old.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.ic_male,0,0,0);
						}else{
							viewHolder.old.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.ic_female,0,0,0);
						}
					bitmapTools.display(viewHolder.icon, "http://oss.example/"+patientModel.getPortrait(),
								R.mipmap.img_default_avata,R.mipmap.img_default_avata);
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
			}

			@Override
			public void onCancelled() {
			}

		});
	}
	private class ViewHolder {
		private int pos;
		private ImageView icon;
		private ImageView status;
		private TextView name;
		private TextView old;
		private TextView time;
		private TextView content;
	}
}
