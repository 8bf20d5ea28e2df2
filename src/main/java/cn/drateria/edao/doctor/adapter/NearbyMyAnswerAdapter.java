/*
 * Lists diagnosis sessions. Each row shows the first initial message, with a placeholder string
 * for image or sound content, how long ago the session was created, and the name and avatar of the
 * first member who is not myUid. That profile is fetched by POST in getUserMsg and cached in users
 * by row position, where getThisUser reads it back. The users and patientModels arrays are sized
 * to the list and recreated on every notifyDataSetChanged, so cached profiles are dropped whenever
 * the data changes.
 */
package cn.drateria.edao.doctor.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.drateria.edao.doctor.R;
import cn.drateria.edao.doctor.application.ParentActivity;
import cn.drateria.edao.doctor.constants.ChatContentType;
import cn.drateria.edao.doctor.model.DiagnoseChatMemberModel;
import cn.drateria.edao.doctor.model.DiagnoseMessageModel;
import cn.drateria.edao.doctor.model.DiagnoseModel;
import cn.drateria.edao.doctor.model.PatientManagerModel;
import cn.drateria.edao.doctor.model.PatientModel;

import com.android.volley.ext.HttpCallback;
import com.android.volley.ext.RequestInfo;
import com.android.volley.ext.tools.BitmapTools;
import com.android.volley.ext.tools.HttpTools;
import com.google.gson.Gson;
import com.nigel.library.constants.BaseSimpleConstants;
import com.nigel.library.util.DateFormatUtil;
import com.nigel.library.util.LogUtil;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class NearbyMyAnswerAdapter extends BaseAdapter {
	private BitmapTools bitmapTools;
	private HttpTools httpTools;
	private Context context;
	private List<DiagnoseModel> list;
	private String token;
	private String myUid;
	/**
	 * Arrays indexed like list; users is filled as profile responses arrive.
	 */
	private PatientModel[] patientModels;
	private PatientManagerModel[] users;

	public NearbyMyAnswerAdapter(Context context, List<DiagnoseModel> list,
			String token, String myUid) {
		super();
		this.context = context;
		this.list = list;
		this.token = token;
		this.myUid = myUid;
		this.bitmapTools = new BitmapTools(context);
		this.httpTools = new HttpTools(context);
		// Sized from the list at construction, so items added later have no slot until
		// notifyDataSetChanged recreates the arrays.
		this.patientModels = new PatientModel[list.size()];
		this.users = new PatientManagerModel[list.size()];
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		// Reuses a view only if its holder was built for this position; otherwise it inflates a
		// fresh row with its own holder.
		if (convertView == null
				|| ((ViewHolder) convertView.getTag()).pos != position) {
			viewHolder = new ViewHolder();
			viewHolder.pos = position;
			convertView = View.inflate(context, R.layout.item_my_answer, null);
			viewHolder.icon = (ImageView) convertView
					.findViewById(R.id.user_header);
			viewHolder.nameText = (TextView) convertView
					.findViewById(R.id.user_name);
			viewHolder.oldText = (TextView) convertView
					.findViewById(R.id.user_old);
			viewHolder.timeText = (TextView) convertView
					.findViewById(R.id.answer_time);
			viewHolder.contentText = (TextView) convertView
					.findViewById(R.id.problem_description);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		DiagnoseModel diagnoseModel = list.get(position);

		// Only the first initial message is shown, so getInitMessage() must hold at least one
		// entry.
		DiagnoseMessageModel diagnoseMessageModel = diagnoseModel
				.getInitMessage().get(0);
		// Image and sound messages show fixed string resources in place of their content; every
		// other type shows the raw content.
		if (diagnoseMessageModel.getType()
				.equals(ChatContentType.img.name())) {
			viewHolder.contentText.setText(R.string.out_img);
		} else if (diagnoseMessageModel.getType().equals(
				ChatContentType.sound.name())) {
			viewHolder.contentText.setText(R.string.out_sound);
		} else {
			viewHolder.contentText.setText(diagnoseMessageModel.getContent());
		}
		try {
			// createTime must be a numeric string for Long.parseLong; a ParseException from the
			// formatter is printed and leaves the time text as it was.
			viewHolder.timeText.setText(DateFormatUtil
					.getApartNow(Long.parseLong(diagnoseModel.getCreateTime())));
		} catch (ParseException e) {
			e.printStackTrace();
		}

		ArrayList<DiagnoseChatMemberModel> diagnoseChatMemberModels = diagnoseModel
				.getUsers();
		// Requests the profile of the first member whose uid differs from myUid and then stops;
		// TextUtils.equals treats two nulls as equal. No request is made if every member is the
		// current user.
		for (int i = 0; i < diagnoseChatMemberModels.size(); i++) {
			DiagnoseChatMemberModel diagnoseChatMemberModel = diagnoseChatMemberModels
					.get(i);
			if (!TextUtils.equals(diagnoseChatMemberModel.getUid(), myUid)) {
				getUserMsg(viewHolder,diagnoseChatMemberModel.getUid());
				break;
			}
		}
		return convertView;
	}

	@Override
	public void notifyDataSetChanged() {
		// Recreating both arrays keeps their length in step with the list, at the cost of
		// discarding every cached profile; they refill as rows are bound again.
		patientModels = new PatientModel[list.size()];
		users = new PatientManagerModel[list.size()];
		super.notifyDataSetChanged();
	}

	/**
	 * Returns the entry for a position, or null while it is unfilled; pos must be below the list
	 * size at the last refresh.
	 */
	public PatientModel getThisModel(int pos) {
		return patientModels[pos];
	}
	/**
	 * Returns the profile loaded for that row, or null if its request has not finished or did not
	 * return OK.
	 */
	public PatientManagerModel getThisUser(int pos) {
		return users[pos];
	}


	/**
	 * Uses the shared httpTools instance and sends no token; the response is written into the
	 * holder captured at call time and cached at that holder's pos.
	 */
	private void getUserMsg(final ViewHolder viewHolder, String uid) {
		RequestInfo requestInfo = new RequestInfo();
		requestInfo.url = "https://api.example:3000/iface/user";
		requestInfo.params.put("uid", uid);
		httpTools.post(requestInfo, new HttpCallback() {

			@Override
			public void onStart() {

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

			@Override
			public void onResult(String string) {
				LogUtil.error("onResult:" + string);
				try {
					String[] strs = ParentActivity.parseJsonContent(string);
					if (BaseSimpleConstants.isOK(strs[0])) {
						Gson gson = new Gson();
						PatientManagerModel model = gson.fromJson(strs[1],
								PatientManagerModel.class);
						viewHolder.nameText.setText(model.getShowName());
						String path = "http://files.example/"
								+ model.getPortrait();
						bitmapTools.display(viewHolder.icon, path,
								R.mipmap.img_default_avata);
						// Caches by the holder's pos, which equals the row position because
						// holders are never reused across positions.
						users[viewHolder.pos] = model;
						
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		
	}

	/**
	 * pos is the position the row was inflated for and is compared in getView before the view is
	 * reused.
	 */
	class ViewHolder {
		ImageView icon;
		TextView nameText;
		TextView oldText;
		TextView timeText;
		TextView contentText;
		int pos;
	}
}
