/*
 * Renders a group chat list as four row kinds: own sent messages, messages from group members,
 * time separators and a closing row. The row kind comes from each entry's content item tag. Sent
 * and received rows show text, an image or a voice clip, chosen by the content type string. Voice
 * rows play their clip through one shared MediaPlayer. The player, the last URL, the running icon
 * animation and the icon's side live in fields, so tapping the same playing clip stops it and
 * tapping another clip first stops the current one. setListView must be called before a received
 * voice clip is tapped, because marking it read reads the list view's visible range.
 */
package cn.drateria.edao.doctor.adapter;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.drateria.edao.doctor.R;
import cn.drateria.edao.doctor.application.MainApplication;
import cn.drateria.edao.doctor.constants.ChatContentType;
import cn.drateria.edao.doctor.model.BaseUserModel;
import cn.drateria.edao.doctor.model.ChatModel;
import cn.drateria.edao.doctor.model.MessageContainerModel;
import cn.drateria.edao.doctor.model.PatientGroupModel;
import cn.drateria.edao.doctor.util.DateTimeUtil;

import com.android.volley.ext.tools.BitmapTools;
import com.android.volley.ext.tools.HttpTools;
import com.google.gson.Gson;
import com.nigel.library.util.ImageUtilForNative;
import com.nigel.library.util.LogUtil;
import com.nigel.library.util.ToolsUtil;
import com.nigel.library.widget.CircleImageView;
import com.nigel.library.widget.ZoomPopupWindow;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class GroupChatAdapter extends BaseAdapter {
	/**
	 * View type values; they must stay within 0..3 because getViewTypeCount reports 4 types.
	 */
	private final int SEND_MSG = 0;
	private final int RECIVE_MSG = 1;
	private final int END_MSG = 3;
	private final int TIME = 2;
	private Context context;
	private LayoutInflater layoutInflater;
	private BitmapTools bitmapTools;
	private List<MessageContainerModel> list;
	private Gson gson;
	private HttpTools httpTools;
	private ImageUtilForNative imageUtilForNative;
	private MediaPlayer mediaPlayer;
	private BaseUserModel userinfo;
	private ArrayList<PatientGroupModel> memberList = new ArrayList<PatientGroupModel>();
	private ZoomPopupWindow zoomPopupWindow;
	/**
	 * Non-null from the start, so the equals check in playRecoder needs no null guard before any
	 * clip has played.
	 */
	private String oldUrl = "";
	private ListView listview;
	/**
	 * Animation of the voice icon most recently started; resetRecodeImageView stops it.
	 */
	AnimationDrawable animationDrawable;
	/**
	 * Side and icon view of the clip last started, kept so stopSound can put that icon back to its
	 * idle image.
	 */
	private boolean tempLeft;
	private ImageView tempImageView;

	/**
	 * The current user is read once from the application, and every sent row shows that user's
	 * portrait.
	 */
	public GroupChatAdapter(Context context, List<MessageContainerModel> list) {
		this.context = context;
		layoutInflater = LayoutInflater.from(context);
		bitmapTools = new BitmapTools(context);
		httpTools = new HttpTools(context);
		this.list = list;
		gson = new Gson();
		imageUtilForNative = new ImageUtilForNative(context);
		MainApplication application = (MainApplication) context.getApplicationContext();
		userinfo=application.getBaseUserModel();
		zoomPopupWindow = new ZoomPopupWindow(context);
	}
	/**
	 * 会诊群成员头像
	 * @param memberList
	 */
	public void setMemberList(ArrayList<PatientGroupModel> memberList) {
		// The list is stored as given, not copied; received rows look up their sender in it, but
		// visible rows only change on their next redraw.
		this.memberList = memberList;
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
	public int getItemViewType(int position) {
		/**
		 * type:1 send ；type:2 recieve
		 */
		int tag=list.get(position).getContent().getItemTag();
		if (tag==1) {
			return SEND_MSG;
		}else if( tag==2){
			return RECIVE_MSG;
		}else if(tag==3){
			return TIME;
		}
		return END_MSG;

	}

	@Override
	public int getViewTypeCount() {
		return 4;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final int type = getItemViewType(position);
		ChatItemViewHolder sendViewHoder = null;
		ChatItemViewHolder reciveViewHoder = null;
		ChatItemViewHolder timeViewHoder = null;
		ChatItemViewHolder endMsgViewHoder = null;
		// A recycled view is reused only when it was built for this exact position; any other view
		// is dropped and a fresh layout inflated, so each holder keeps the position it was made
		// for.
		if (convertView != null && ((ChatItemViewHolder) convertView.getTag()).pos == position) {
			switch (type) {
			case SEND_MSG:
				sendViewHoder = (ChatItemViewHolder) convertView.getTag();
				break;
			case RECIVE_MSG:
				reciveViewHoder = (ChatItemViewHolder) convertView.getTag();
				break;
			case TIME:
				timeViewHoder = (ChatItemViewHolder) convertView.getTag();
				break;
			case END_MSG:
				endMsgViewHoder = (ChatItemViewHolder) convertView.getTag();
				break;
			default:
				break;
			}
		} else {
			switch (type) {
			case SEND_MSG:
				convertView = layoutInflater.inflate(R.layout.send_msg_layout, null);
				sendViewHoder = new ChatItemViewHolder();
				sendViewHoder.pos = position;
				sendViewHoder.header = (CircleImageView) convertView.findViewById(R.id.header);
				sendViewHoder.mic_layout = (RelativeLayout) convertView.findViewById(R.id.mic_recoder_msg);
				sendViewHoder.recoderTime = (TextView) convertView.findViewById(R.id.time);
				sendViewHoder.msg = (TextView) convertView.findViewById(R.id.msg);
				sendViewHoder.imageView = (ImageView) convertView.findViewById(R.id.image);
				sendViewHoder.recoder = (ImageView) convertView.findViewById(R.id.mic_recoder);
				sendViewHoder.time = (TextView) convertView.findViewById(R.id.chat_time);
				convertView.setTag(sendViewHoder);
				break;
			case RECIVE_MSG:
				convertView = layoutInflater.inflate(R.layout.recive_msg_layout, null);
				reciveViewHoder = new ChatItemViewHolder();
				reciveViewHoder.pos = position;
				reciveViewHoder.parent_name=convertView.findViewById(R.id.parent_name);
				reciveViewHoder.doctorName = (TextView) convertView.findViewById(R.id.doctor_name);
				reciveViewHoder.doctorProfessional = (TextView) convertView.findViewById(R.id.doctor_professional);
				reciveViewHoder.header = (CircleImageView) convertView.findViewById(R.id.header);
				reciveViewHoder.mic_layout = (RelativeLayout) convertView.findViewById(R.id.mic_recoder_msg);
				reciveViewHoder.recoderTime = (TextView) convertView.findViewById(R.id.time);
				reciveViewHoder.msg = (TextView) convertView.findViewById(R.id.msg);
				reciveViewHoder.imageView = (ImageView) convertView.findViewById(R.id.image);
				reciveViewHoder.recoder = (ImageView) convertView.findViewById(R.id.mic_recoder);
				reciveViewHoder.time = (TextView) convertView.findViewById(R.id.chat_time);
				convertView.setTag(reciveViewHoder);
				break;
			case TIME:
				convertView = layoutInflater.inflate(R.layout.chat_time_item, null);
				timeViewHoder = new ChatItemViewHolder();
				timeViewHoder.pos = position;
				timeViewHoder.time = (TextView) convertView.findViewById(R.id.chat_time);
				convertView.setTag(timeViewHoder);
				break;
			case END_MSG:
				convertView = layoutInflater.inflate(R.layout.chat_end_item, null);
				endMsgViewHoder = new ChatItemViewHolder();
				endMsgViewHoder.pos = position;
				endMsgViewHoder.order = (TextView) convertView.findViewById(R.id.order);
				convertView.setTag(endMsgViewHoder);
				break;
			default:
				break;
			}
		}

		// Binding runs after the holder for the current type is set; the other three holders stay
		// null and are never touched.
		MessageContainerModel messageContainerModel = list.get(position);
		final ChatModel chatModel = messageContainerModel.getContent();
		String msgType = chatModel.getType();
		switch (type) {
		case SEND_MSG:
			String time = list.get(position).getTime();

			// The time is a millisecond timestamp held as a string; Long.valueOf throws
			// NumberFormatException if it is not numeric.
			Date date = new Date(Long.valueOf(time));
			LogUtil.error("time111111" + time);
			sendViewHoder.time.setText(DateTimeUtil.getCurrentDateTime1(date));
			bitmapTools.display(sendViewHoder.header, "http://oss.example/"+userinfo.getPortrait(),
					R.mipmap.img_default_avata);
			if (msgType.equals(ChatContentType.txt.name())) {
				sendViewHoder.msg.setVisibility(View.VISIBLE);
				sendViewHoder.mic_layout.setVisibility(View.GONE);
				sendViewHoder.imageView.setVisibility(View.GONE);
				sendViewHoder.msg.setText(chatModel.getContent());
			} else if (msgType.equals(ChatContentType.img.name())) {
				sendViewHoder.msg.setVisibility(View.GONE);
				sendViewHoder.mic_layout.setVisibility(View.GONE);
				sendViewHoder.imageView.setVisibility(View.VISIBLE);
				final String msg = chatModel.getContent();
				if (msg.startsWith("http://")) {
					bitmapTools.display(sendViewHoder.imageView, msg, R.mipmap.default_ptr_rotate);
				} else {
					imageUtilForNative.displayFromPath(sendViewHoder.imageView, msg);
				}
				// The listener captures msg, so the zoomed view opens the same source the row
				// displays.
				sendViewHoder.imageView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						zoomPopupWindow.showMatchScreen(msg);
					}
				});
			} else if (msgType.equals(ChatContentType.sound.name())) {
				sendViewHoder.msg.setVisibility(View.GONE);
				sendViewHoder.mic_layout.setVisibility(View.VISIBLE);
				sendViewHoder.imageView.setVisibility(View.GONE);
				// Integer.parseInt throws on a non-numeric duration. One space per second is added
				// after the label to widen the bubble, capped at 30; e.g. 12 s gives "12''" plus
				// 12 spaces, and 45 s gives 30 spaces.
				int time1 = Integer.parseInt(chatModel.getTime());
				int i = time1;
				StringBuffer stringBuffer = new StringBuffer();
				if (time1 > 30) {
					i = 30;
					for (int j = 0; j < i; j++) {
						stringBuffer.append(" ");
					}
				} else {
					for (int j = 0; j < i; j++) {
						stringBuffer.append(" ");
					}
				}
				final String url = chatModel.getContent();
				sendViewHoder.recoderTime.setText(time1 + "''" + stringBuffer.toString());
				// Sent clips use the right-side animation (isLeft false); only the icon itself is
				// clickable, not the whole bubble.
				sendViewHoder.recoder.setOnClickListener(sendClick(sendViewHoder.recoder, url));
			}
			break;
		case RECIVE_MSG:
			String time2 = list.get(position).getTime();

			Date date2 = new Date(Long.valueOf(time2));
			reciveViewHoder.time.setText(DateTimeUtil.getCurrentDateTime1(date2));
			//设置会诊人

			int i;
				// Each member is compared with the sender. A match shows that member's name and
				// portrait, and a "manager" sender shows the fixed assistant name with the default
				// avatar. With an empty member list neither branch runs, so the name row keeps its
				// layout's default state.
				for (i = 0; i < memberList.size(); i++) {
					String sendUuid = messageContainerModel.getSend();
					PatientGroupModel memberModel = memberList.get(i);
					if(sendUuid.equals(memberModel.getUuid())){
						reciveViewHoder.parent_name.setVisibility(View.VISIBLE);
						reciveViewHoder.doctorName.setText(memberModel.getShowName());
						reciveViewHoder.doctorName.setVisibility(View.VISIBLE);
						bitmapTools.display(reciveViewHoder.header, "http://oss.example/"+
										memberModel.getPortrait(),
								R.mipmap.img_default_avata);
					}else if(sendUuid.equals("manager")){
						reciveViewHoder.parent_name.setVisibility(View.VISIBLE);
						reciveViewHoder.doctorName.setText("小E助手");
						reciveViewHoder.doctorName.setVisibility(View.VISIBLE);
						reciveViewHoder.header.setImageResource(R.mipmap.img_default_avata);
					}

		}

			if (msgType.equals(ChatContentType.txt.name())) {
				reciveViewHoder.msg.setVisibility(View.VISIBLE);
				reciveViewHoder.mic_layout.setVisibility(View.GONE);
				reciveViewHoder.imageView.setVisibility(View.GONE);
				reciveViewHoder.msg.setText(chatModel.getContent());
			} else if (msgType.equals(ChatContentType.img.name())) {
				reciveViewHoder.msg.setVisibility(View.GONE);
				reciveViewHoder.mic_layout.setVisibility(View.GONE);
				reciveViewHoder.imageView.setVisibility(View.VISIBLE);
				// Received image content is a path relative to the storage host, so the host
				// prefix is added both here and in the zoom listener.
				bitmapTools.display(reciveViewHoder.imageView, "http://oss.example/"+chatModel.getContent(),
						R.mipmap.img_deletion);
				reciveViewHoder.imageView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						zoomPopupWindow.showMatchScreen("http://oss.example/"+chatModel.getContent());
					}
				});
			} else if (msgType.equals(ChatContentType.sound.name())) {
				reciveViewHoder.msg.setVisibility(View.GONE);
				reciveViewHoder.mic_layout.setVisibility(View.VISIBLE);
				reciveViewHoder.imageView.setVisibility(View.GONE);
				// Received padding is half the seconds, using integer division, placed before the
				// label and capped at 15 spaces above 30 s; e.g. 9 s gives 4 spaces, and 40 s
				// gives 15.
				int time1 = Integer.parseInt(chatModel.getTime());
				i = time1;
				StringBuffer stringBuffer = new StringBuffer();
				if (time1 > 30) {
					for (int j = 0; j < 15; j++) {
						stringBuffer.append(" ");
					}
				} else {
					for (int j = 0; j < i / 2; j++) {
						stringBuffer.append(" ");
					}
				}
				reciveViewHoder.recoderTime.setText(stringBuffer.toString() + time1 + "''");
				// The whole mic bubble is clickable here; the tap plays the clip with the
				// left-side animation and marks the message read.
				reciveViewHoder.mic_layout.setOnClickListener(readClick(reciveViewHoder.recoder, chatModel, "http://oss.example/"+chatModel.getContent(),
						reciveViewHoder.pos, reciveViewHoder));

			}

			break;

		case TIME:
			timeViewHoder.time.setText("10:30");
			break;
		case END_MSG:
			// The closing row shows the content text after passing it through ToolsUtil.ToDBC.
			endMsgViewHoder.order.setText(ToolsUtil.ToDBC(chatModel.getContent()));
			break;
		default:
			break;
		}

		return convertView;
	}

	/**
	 * Sets the item's read flag only when its position is inside the list view's visible range;
	 * listview must already be set through setListView.
	 */
	public void updateRecodeState(int position, ChatItemViewHolder vh) {
		int firstVisiblePosition = listview.getFirstVisiblePosition();
		int lastVisiblePosition = listview.getLastVisiblePosition();
		if (position >= firstVisiblePosition && position <= lastVisiblePosition) {
			list.get(position).getContent().setRead(true);
		}
	}

	public void setListView(ListView listview) {
		this.listview = listview;
	}

	/**
	 * A null URL makes the tap do nothing.
	 */
	private View.OnClickListener sendClick(final ImageView view, final String url) {
		return new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (url != null)
					playRecoder(false, url, view);
			}
		};
	}

	/**
	 * The tap is ignored when the content is null. Otherwise the captured model is marked read,
	 * and then the list entry at pos is marked read again through updateRecodeState.
	 */
	private View.OnClickListener readClick(final ImageView view, final ChatModel chatModel, final String url,
			final int pos, final ChatItemViewHolder vh) {
		return new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (chatModel.getContent() != null) {
					LogUtil.error("11111", url);
					playRecoder(true, url, view);
					chatModel.setRead(true);
					updateRecodeState(pos, vh);
				}
			}
		};
	}

	/**
	 * Tapping a clip that is already playing stops it and returns. Any other tap first calls
	 * stopSound to release the old player and reset its icon, records the new URL, side and icon,
	 * and starts a new player.
	 */
	private void playRecoder(final boolean isLeft, final String url, final ImageView view) {
		if (mediaPlayer != null) {
			if (mediaPlayer.isPlaying() && this.oldUrl.equals(url)) {
				stopSound();
				return;
			}
		}
		stopSound();
		this.oldUrl = url;
		this.tempLeft = isLeft;
		this.tempImageView = view;
		mediaPlayer = new MediaPlayer();
		try {
			if (isLeft)
				tempImageView.setImageResource(R.drawable.anim_voice_left);
			else
				tempImageView.setImageResource(R.drawable.anim_voice_right);

			// The cast holds because setImageResource has just put an animation drawable on this
			// view.
			animationDrawable = (AnimationDrawable) view.getDrawable();
			animationDrawable.start();

			LogUtil.error("是否存在", url);
			mediaPlayer.setDataSource(url);
			// Playback starts only once asynchronous preparation finishes.
			mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

				@Override
				public void onPrepared(MediaPlayer mp) {
					mediaPlayer.start();
				}
			});
			mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

				@Override
				public void onCompletion(MediaPlayer mp) {
					resetRecodeImageView(isLeft, view);
				}
			});
			// Returning false makes MediaPlayer also call the completion listener, so the icon is
			// reset on errors as well.
			mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {

				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					resetRecodeImageView(isLeft, view);
					return false;
				}
			});
			// Preparing asynchronously keeps network loading off the UI thread.
			mediaPlayer.prepareAsync();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void notifyDataSetChanged() {
		// Playback is stopped before rows are rebuilt, so no clip keeps playing behind a redrawn
		// list.
		stopSound();
		super.notifyDataSetChanged();
	}

	/**
	 * Nulls the released player so the next playRecoder builds a new one, and resets the last icon
	 * even when no player exists.
	 */
	public void stopSound() {
		LogUtil.error("stopSound");
		if (mediaPlayer != null) {
			if (mediaPlayer.isPlaying())
				mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
		}
		resetRecodeImageView(tempLeft, tempImageView);
	}

	/**
	 * Stops the shared animation and shows the idle icon for the given side; a null view, as
	 * before any clip has played, is skipped.
	 */
	private void resetRecodeImageView(final boolean isLeft, final ImageView view) {
		if (animationDrawable != null) {
			animationDrawable.stop();
		}

		if (view != null) {
			if (isLeft)
				view.setImageResource(R.mipmap.img_yuyinleft_play4);
			else
				view.setImageResource(R.mipmap.img_yuyinright_play4);
		}
	}

	/**
	 * One holder class serves all four row kinds; only the fields found in the inflated layout are
	 * set, and pos drives the reuse check in getView.
	 */
	public static class ChatItemViewHolder {
		public CircleImageView header;
		public ImageView recoder;
		public TextView recoderTime;
		public TextView msg;
		public TextView time;
		public TextView order;
		public int pos;
		public RelativeLayout mic_layout;
		public TextView doctorProfessional;
		public TextView doctorName;
		public ImageView imageView;
		private View parent_name;

	}

}
