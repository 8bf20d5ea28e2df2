/*
 * Shows a list of message containers, each row with a preview text, an unread marker, and the name
 * and avatar of the other party. Rows of the authentication_doctor type get a fixed name and the
 * default avatar. Every other row starts two chained POST requests. getSessionData loads the
 * session by id and picks the first member other than the signed-in account, then getUserMsg loads
 * that member's profile and writes it into the row's ViewHolder when the response arrives. The
 * account model supplies both the token header and the own uid used for that choice.
 */
package cn.drateria.edao.doctor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.drateria.edao.doctor.R;
import cn.drateria.edao.doctor.application.ParentActivity;
import cn.drateria.edao.doctor.constants.MessageReciveType;
import cn.drateria.edao.doctor.constants.MessageSessionType;
import cn.drateria.edao.doctor.model.DiagnoseChatMemberModel;
import cn.drateria.edao.doctor.model.DiagnoseModel;
import cn.drateria.edao.doctor.model.MessageContainerModel;
import cn.drateria.edao.doctor.model.PatientManagerModel;
import cn.drateria.edao.doctor.model.UserAccountModel;
import cn.drateria.edao.doctor.util.DoctorUtil;

import com.android.volley.ext.HttpCallback;
import com.android.volley.ext.RequestInfo;
import com.android.volley.ext.tools.BitmapTools;
import com.android.volley.ext.tools.HttpTools;
import com.google.gson.Gson;
import com.nigel.library.constants.BaseSimpleConstants;
import com.nigel.library.util.LogUtil;

import java.util.List;

import org.json.JSONException;

public class MessageAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private BitmapTools bitmapTools;
	private Context context;
	private List<MessageContainerModel> list;
	/**
	 * Supplies the token sent as a header with the session request and the uid that is skipped
	 * when picking the other member.
	 */
	private UserAccountModel accountModel;

	public MessageAdapter(UserAccountModel accountModel, Context context,
			List<MessageContainerModel> list) {
		super();
		this.accountModel = accountModel;
		this.context = context;
		this.list = list;
		this.inflater = LayoutInflater.from(context);
		this.bitmapTools = new BitmapTools(context);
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
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		// A recycled view is reused only when its holder was built for this same position;
		// otherwise a new row is inflated, so a holder is only ever bound to the position it was
		// created for.
		if (convertView == null
				|| ((ViewHolder) convertView.getTag()).pos != position) {
			convertView = inflater.inflate(R.layout.item_meaasge_list, null);
			viewHolder = new ViewHolder();
			viewHolder.image = (ImageView) convertView.findViewById(R.id.image);
			viewHolder.doctorNameText = (TextView) convertView
					.findViewById(R.id.doctorNameText);
			viewHolder.content = (TextView) convertView
					.findViewById(R.id.content);
			viewHolder.newMassageTg = (ImageView) convertView
					.findViewById(R.id.new_massage_tag);
			viewHolder.pos = position;
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		MessageContainerModel messageContainerModel = list.get(position);
		viewHolder.content.setText(DoctorUtil.gettext(messageContainerModel));

		// Visibility is set in both branches, so a reused row that has since been read hides its
		// tag again.
		boolean read = messageContainerModel.getContent().isRead();
		if (read) {
			viewHolder.newMassageTg.setVisibility(View.GONE);
		} else {
			viewHolder.newMassageTg.setVisibility(View.VISIBLE);
		}
		// Compares the container type with the enum constant's name; getType() must not return
		// null here, or equals throws.
		if (messageContainerModel.getType().equals(
				MessageReciveType.authentication_doctor.name())) {
			viewHolder.doctorNameText.setText("小e助手");
			viewHolder.image.setImageResource(R.mipmap.img_default_avata);
		} else {
			// Name and avatar arrive later through the network callbacks, so until then the row
			// shows what the layout or an earlier bind left.
			getSessionData(messageContainerModel.getSessionid(), viewHolder);
		}
		return convertView;
	}

	/**
	 * Posts the session id with the account token and, on an OK response, parses the body as a
	 * DiagnoseModel. It then requests the profile of the first member whose uid differs from the
	 * account uid. Errors, a non-OK status and sessions with no other member leave the row
	 * unchanged.
	 */
	private void getSessionData(String sessionid, final ViewHolder viewHolder) {
		RequestInfo requestInfo = new RequestInfo();
		requestInfo.url = "https://api.example:3000/iface/token/message/session";
		LogUtil.error("uid:" + sessionid);
		requestInfo.params.put("sessionid", sessionid);
		requestInfo.headers.put("token", accountModel.getToken());
		HttpTools httpTools = new HttpTools(context);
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
					// The first element is the status tested by isOK and the second the JSON body
					// parsed below; a JSONException is only printed.
					String[] strs = ParentActivity.parseJsonContent(string);
					if (BaseSimpleConstants.isOK(strs[0])) {
						Gson gson = new Gson();
						DiagnoseModel diagnoseModel = gson.fromJson(strs[1],
								DiagnoseModel.class);
						if (diagnoseModel != null) {
							// The chitchat, consultation and any-other-type branches behave the
							// same way: the first foreign member wins and return ends the loop, so
							// each call starts at most one profile request.
							if (diagnoseModel.getSessionType().equals(
									MessageSessionType.chitchat.name())) {
								for (DiagnoseChatMemberModel model : diagnoseModel
										.getUsers()) {
									if (!model.getUid().equals(
											accountModel.getUid())) {
										getUserMsg(model.getUid(), viewHolder);
										return;

									}
								}
							} else if (diagnoseModel.getSessionType().equals(
									MessageSessionType.consultation.name())) {
								for (DiagnoseChatMemberModel model : diagnoseModel
										.getUsers()) {
									if (!model.getUid().equals(
											accountModel.getUid())) {
										getUserMsg(model.getUid(), viewHolder);
										return;

									}
								}
							} else {
								for (DiagnoseChatMemberModel model : diagnoseModel
										.getUsers()) {
									if (!model.getUid().equals(
											accountModel.getUid())) {
										getUserMsg(model.getUid(), viewHolder);
										return;
									}
								}
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Requests a user profile by uid without a token header. On an OK response it sets the
	 * holder's name text and loads the portrait from a fixed base path joined with getPortrait(),
	 * showing img_default_avata while loading or on failure.
	 */
	private void getUserMsg(String uid, final ViewHolder viewHolder) {
		RequestInfo requestInfo = new RequestInfo();
		requestInfo.url = "https://api.example:3000/iface/user";
		requestInfo.params.put("uid", uid);
		HttpTools httpTools = new HttpTools(context);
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
						viewHolder.doctorNameText.setText(model.getShowName());
						String path = "http://files.example/"
								+ model.getPortrait();
						bitmapTools.display(viewHolder.image, path,
								R.mipmap.img_default_avata);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Cached child views of one row, plus pos, the position the row was inflated for, which
	 * getView compares before reusing a view.
	 */
	public static class ViewHolder {
		public TextView doctorNameText;
		public TextView content;
		public ImageView image;
		public ImageView newMassageTg;
		public int pos;
	}
}
