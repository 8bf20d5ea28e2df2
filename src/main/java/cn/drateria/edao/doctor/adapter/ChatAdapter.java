/*
 * Binds a list of chat messages to a ListView and plays voice messages from the rows. Each row's
 * view type comes from its content's item tag and selects a sent, received, time or end-of-chat
 * layout, whose widgets go into a ChatItemViewHolder stored as the view's tag. Within sent and
 * received rows the content type chooses which of text, image, voice or web-share widgets are
 * visible. Voice playback goes through a single MediaPlayer plus the icon currently animating;
 * stopSound tears both down, and notifyDataSetChanged calls it before every refresh. setListView
 * must be called before a received voice message is tapped, because that tap reads the list view's
 * visible range.
 */
package cn.drateria.edao.doctor.adapter;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.drateria.edao.doctor.R;
import cn.drateria.edao.doctor.constants.ChatContentType;
import cn.drateria.edao.doctor.model.ChatModel;
import cn.drateria.edao.doctor.model.MessageContainerModel;
import cn.drateria.edao.doctor.util.DateTimeUtil;

import com.android.volley.ext.tools.BitmapTools;
import com.nigel.library.util.ImageUtilForNative;
import com.nigel.library.util.IntentUtil;
import com.nigel.library.util.LogUtil;
import com.nigel.library.util.ToolsUtil;
import com.nigel.library.widget.CircleImageView;
import com.nigel.library.widget.ZoomPopupWindow;

import java.io.IOException;
import java.util.Date;
import java.util.List;

/***
 * 
 * @ClassName: ChatAdapter
 * @Description: 聊天
 */
public class ChatAdapter extends BaseAdapter {
    /**
     * Row view types returned by getItemViewType; they must stay within 0..3 because
     * getViewTypeCount reports 4 and a ListView rejects type values outside that range.
     */
    private final int SEND_MSG = 0;
    private final int RECIVE_MSG = 1;
    private final int TIME = 2;
    private final int END_MSG = 3;
    /**
     * Backing rows; each entry supplies a ChatModel through getContent and a row time string
     * through getTime.
     */
    private List<MessageContainerModel> list;
    private Context context;
    private LayoutInflater layoutInflater;
    private BitmapTools bitmapTools;
    private ImageUtilForNative imageUtilForNative;

    //缩略图查时弹出层
    private final ZoomPopupWindow zoomPopupWindow;

    private String nickName = "";
    /**
     * Avatar of the other party; when it is null or empty, received rows show the default avatar
     * resource instead of loading an image.
     */
    private String  portrait=null;
    /**
     * Own avatar, loaded into every sent row with the default avatar as placeholder.
     */
    private String myPortrait;
    /**
     * Starts as an empty string so the web-share notice built from it never contains the text
     * "null" when setMyName was not called.
     */
    private String myName="";
    /**
     * Only assigned by setListView; updateRecodeState reads its visible range, so it must be set
     * before a received voice message is tapped.
     */
    private ListView listview;


    public ChatAdapter(Context context, List<MessageContainerModel> list) {
        this.context = context;
        layoutInflater = LayoutInflater.from(context);
        bitmapTools = new BitmapTools(context);
        this.list = list;
        imageUtilForNative = new ImageUtilForNative(this.context);
        zoomPopupWindow = new ZoomPopupWindow(this.context);
    }


    public void setPortrait(String portrait){
        this.portrait = portrait;
    }

    public void setNickName(String nickName){
        this.nickName = nickName;
    }

    public void setMyPortrait(String myPortrait){
        this.myPortrait = myPortrait;
    }

    public void setMyName(String myName) {this.myName = myName;}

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
        // Maps the content's item tag to a view type: 1 sent, 2 received, 3 time, and any other
        // value, such as 0 or 7, falls through to the end-of-chat row.
        int type = list.get(position).getContent().getItemTag();
        if(type == 1){
            return  SEND_MSG;
        }else if(type == 2){
            return RECIVE_MSG;
        }else if(type == 3){
            return TIME;
        }
        return END_MSG;
    }

    @Override
    public int getViewTypeCount() {
        // Must equal the number of distinct values getItemViewType can return, which is four.
        return 4;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup arg2) {
        ChatItemViewHolder sendViewHoder = null;
        ChatItemViewHolder reciveViewHoder = null;
        ChatItemViewHolder timeViewHoder = null;
        ChatItemViewHolder endMsgViewHoder = null;
        int type = getItemViewType(position);

        // A recycled view is reused only when its holder was built for this exact position; a view
        // offered for any other position is ignored and a fresh layout is inflated, so holders
        // never cross rows.
        if (convertView != null
                && ((ChatItemViewHolder) convertView.getTag()).pos == position) {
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
            // Inflates the layout for this view type and looks up only the widgets that layout
            // has; fields of the shared holder that a layout does not fill stay null, and the
            // binding switch below touches only the filled ones.
            switch (type) {
                case SEND_MSG:
                    convertView = layoutInflater.inflate(
                            R.layout.send_msg_layout, null);
                    sendViewHoder = new ChatItemViewHolder();
                    sendViewHoder.pos = position;
                    sendViewHoder.doctorName = (TextView) convertView
                            .findViewById(R.id.doctor_name);
                    sendViewHoder.header = (CircleImageView) convertView.findViewById(R.id.header);
                    sendViewHoder.mic_layout = (RelativeLayout) convertView
                            .findViewById(R.id.mic_recoder_msg);
                    sendViewHoder.recoderTime = (TextView) convertView
                            .findViewById(R.id.time);
                    sendViewHoder.msg = (TextView) convertView
                            .findViewById(R.id.msg);
                    sendViewHoder.imageView = (ImageView) convertView.findViewById(R.id.image);

                    sendViewHoder.recoder = (ImageView) convertView.findViewById(R.id.mic_recoder);

                    sendViewHoder.webLayout = (LinearLayout) convertView.findViewById(R.id.web_msg);
                    sendViewHoder.web_notice = (TextView)convertView.findViewById(R.id.web_notice);
                    sendViewHoder.webTitle = (TextView)convertView.findViewById(R.id.web_title);
                    sendViewHoder.time = (TextView) convertView
                            .findViewById(R.id.chat_time);

                    convertView.setTag(sendViewHoder);
                    break;
                case RECIVE_MSG:
                    convertView = layoutInflater.inflate(
                            R.layout.recive_msg_layout, null);

                    reciveViewHoder = new ChatItemViewHolder();
                    reciveViewHoder.pos = position;
                    reciveViewHoder.doctorName = (TextView) convertView
                            .findViewById(R.id.doctor_name);
                    reciveViewHoder.doctorProfessional = (TextView) convertView
                            .findViewById(R.id.doctor_professional);
                    reciveViewHoder.header = (CircleImageView) convertView
                            .findViewById(R.id.header);

                    reciveViewHoder.mic_layout = (RelativeLayout) convertView
                            .findViewById(R.id.mic_recoder_msg);
                    reciveViewHoder.recoderTime = (TextView) convertView
                            .findViewById(R.id.time);
                    reciveViewHoder.msg = (TextView) convertView
                            .findViewById(R.id.msg);
                    reciveViewHoder.imageView = (ImageView) convertView.findViewById(R.id.image);
                    reciveViewHoder.recoder = (ImageView) convertView.findViewById(R.id.mic_recoder);
                    reciveViewHoder.time = (TextView) convertView
                            .findViewById(R.id.chat_time);
                    convertView.setTag(reciveViewHoder);
                    break;
                case TIME:
                    convertView = layoutInflater.inflate(
                            R.layout.chat_time_item, null);
                    timeViewHoder = new ChatItemViewHolder();
                    timeViewHoder.pos = position;
                    timeViewHoder.time = (TextView) convertView
                            .findViewById(R.id.chat_time);

                    convertView.setTag(timeViewHoder);
                    break;
              case END_MSG:
                    convertView = layoutInflater.inflate(R.layout.chat_end_item, null);
                    endMsgViewHoder = new ChatItemViewHolder();
                    endMsgViewHoder.pos = position;
                    endMsgViewHoder.order_text = (TextView)convertView.findViewById(R.id.order);

                    convertView.setTag(endMsgViewHoder);
                    break;
                default:
                    break;
            }
        }

        // Exactly one of the four holders is non-null at this point, the one matching type, and
        // the switch below uses only that one.
        ChatModel chatModel = list.get(position).getContent();

        LogUtil.error("chatModel.getType():"+chatModel.getType());

        switch (type) {
            case SEND_MSG: // 发送
                bitmapTools.display(sendViewHoder.header, myPortrait, R.mipmap.img_default_avata);
                // The row time is read as epoch milliseconds, so "1500000000000" becomes a Date
                // and is formatted by DateTimeUtil; an empty value leaves the time view's existing
                // text, and a non-numeric one makes Long.valueOf throw.
                String time1 = list.get(position).getTime();
                if(!TextUtils.isEmpty(time1)){
                    LogUtil.error("time1:"+time1);
                        Date date = new Date(Long.valueOf(time1));
                        sendViewHoder.time.setText(DateTimeUtil.getCurrentDateTime1(date));
                }
                // Content type is compared by its ChatContentType enum name, so getType must be
                // non-null; a type matching none of the four names leaves the widgets' visibility
                // as it was.
                if (chatModel.getType().equals(ChatContentType.txt.name())) { // 文本
                    sendViewHoder.msg.setVisibility(View.VISIBLE);
                    sendViewHoder.mic_layout.setVisibility(View.GONE);
                    try {
                        sendViewHoder.webLayout.setVisibility(View.GONE);
                    }catch (Exception ex){
                        LogUtil.error(ex.getMessage());
                    }
                    sendViewHoder.imageView.setVisibility(View.GONE);
                    sendViewHoder.msg.setText(chatModel.getContent());
                    LogUtil.error("3333", chatModel.toString());
                } else if (chatModel.getType().equals(ChatContentType.img.name())) { // 图片

                    sendViewHoder.msg.setVisibility(View.GONE);
                    sendViewHoder.mic_layout.setVisibility(View.GONE);
                    sendViewHoder.imageView.setVisibility(View.VISIBLE);
                    sendViewHoder.webLayout.setVisibility(View.GONE);


                    final String msg = chatModel.getContent();
                    if(msg.startsWith("http://")){
                        bitmapTools.display(sendViewHoder.imageView, msg);
                    }else {
                        imageUtilForNative.displayFromPath(sendViewHoder.imageView,msg);
                    }

                    // A tap opens the same content string full screen in the zoom popup.
                    sendViewHoder.imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            zoomPopupWindow.showMatchScreen(msg);
                        }
                    });
                } else if (chatModel.getType().equals(ChatContentType.sound.name())) { // 录音
                    sendViewHoder.webLayout.setVisibility(View.GONE);
                    sendViewHoder.msg.setVisibility(View.GONE);
                    sendViewHoder.mic_layout.setVisibility(View.VISIBLE);
                    sendViewHoder.imageView.setVisibility(View.GONE);

                    // The duration string must parse as an int; it is capped at 30 and half of it
                    // becomes trailing spaces to widen the bubble, so "9" gives 4 spaces and "45"
                    // is capped to 30 and gives 15.
                    String time = chatModel.getTime();
                    int i = Integer.parseInt(time);
                    StringBuffer stringBuffer = new StringBuffer();
                    LogUtil.error("time", "" + time);
                    if (i > 30) {
                        i = 30;
                    }
                    for (int j = 0; j < i / 2; j++) {
                        stringBuffer.append(" ");
                    }

                    final String url = chatModel.getContent();
                    sendViewHoder.recoderTime.setText(time + "''"
                            + stringBuffer.toString());
                    // The listener is attached to the microphone icon, which sendClick also
                    // animates during playback.
                    sendViewHoder.recoder
                            .setOnClickListener(sendClick(sendViewHoder.recoder, url));
                }else if(chatModel.getType().equals(ChatContentType.web.name())){// 网页
                    LogUtil.error("这是网站的");
                    sendViewHoder.webLayout.setVisibility(View.VISIBLE);
                    sendViewHoder.mic_layout.setVisibility(View.GONE);
                    sendViewHoder.imageView.setVisibility(View.GONE);
                    sendViewHoder.msg.setVisibility(View.GONE);
                    sendViewHoder.web_notice.setText(myName+"分享了一篇文章");
                    sendViewHoder.webTitle.setText(chatModel.getContent());
                    // Setting the paint flags underlines the article title so it reads as a link.
                    sendViewHoder.webTitle.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG );
                    sendViewHoder.webTitle.getPaint().setAntiAlias(true);//抗锯齿
                    sendViewHoder.webLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The address is read from the model when tapped, not when the row is
                            // bound.
                            String url = chatModel.getUrl();
                            IntentUtil.intentToHtml(context, url);
                        }
                    });
                }
                break;
            case RECIVE_MSG: // 接收
            {
                // Same epoch-millisecond time handling as for sent rows.
                String time2 = list.get(position).getTime();
                if(!TextUtils.isEmpty(time2)){
                    LogUtil.error("time1:"+time2);
                    Date date = new Date(Long.valueOf(time2));
                    reciveViewHoder.time.setText(DateTimeUtil.getCurrentDateTime1(date));
                }
                if(TextUtils.isEmpty(portrait)){
                    reciveViewHoder.header.setImageResource(R.mipmap.img_default_avata);
                }else{
                    bitmapTools.display(reciveViewHoder.header, portrait, R.mipmap.img_default_avata);
                }
                if (chatModel.getType().equals(ChatContentType.txt.name())) { // 文本

                    reciveViewHoder.msg.setVisibility(View.VISIBLE);
                    reciveViewHoder.mic_layout.setVisibility(View.GONE);
                    reciveViewHoder.imageView.setVisibility(View.GONE);

                    reciveViewHoder.msg.setText(chatModel.getContent());
                } else if (chatModel.getType().equals(ChatContentType.img.name())) { // 图片
                    reciveViewHoder.msg.setVisibility(View.GONE);
                    reciveViewHoder.mic_layout.setVisibility(View.GONE);
                    reciveViewHoder.imageView.setVisibility(View.VISIBLE);
                    // Received image content holds only a relative key, which is appended to a
                    // fixed media base address for both the thumbnail and the full-screen view.
                    bitmapTools.display(reciveViewHoder.imageView, "http://media-bucket.example/" + chatModel.getContent());
                    reciveViewHoder.imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            zoomPopupWindow.showMatchScreen("http://media-bucket.example/" + chatModel.getContent());
                        }
                    });
                } else if (chatModel.getType().equals(ChatContentType.sound.name())) { // 录音

                    reciveViewHoder.msg.setVisibility(View.GONE);

                    reciveViewHoder.mic_layout.setVisibility(View.VISIBLE);

                    reciveViewHoder.imageView.setVisibility(View.GONE);

                    // Same duration padding as for sent rows (cap 30, half as spaces), but the
                    // spaces are placed before the text so the bubble grows toward the opposite
                    // side.
                    String time = chatModel.getTime();
                    int i = Integer.parseInt(time);
                    StringBuffer stringBuffer = new StringBuffer();
                    LogUtil.error("time", "" + time);
                    if (i > 30) {
                        i = 30;
                    }
                    for (int j = 0; j < i / 2; j++) {
                        stringBuffer.append(" ");
                    }


                    reciveViewHoder.recoderTime.setText(stringBuffer.toString()
                            + time + "''");
                    // Here the whole voice bubble is clickable, and the holder's position is
                    // passed so the tap can mark this row as read.
                    reciveViewHoder.mic_layout.setOnClickListener(readClick(reciveViewHoder.recoder,
                            chatModel, "http://media-bucket.example/" + chatModel.getContent(), reciveViewHoder.pos, reciveViewHoder));
                }
            }
            break;
            case TIME:
                timeViewHoder.time.setText("10:30");
                break;
            case END_MSG:
                // The end-of-chat notice comes from a string resource and is passed through
                // ToolsUtil.ToDBC before display.
                endMsgViewHoder.order_text.setText(ToolsUtil.ToDBC(context.getResources()
                    .getString(R.string.chat_end_notice)));
                break;
            default:
                break;
        }
        return convertView;
    }

    /**
     * Plays the sent recording with the right-side animation; a null address makes the tap do
     * nothing.
     */
    private View.OnClickListener sendClick(final ImageView view, final String url) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view2) {
                if (url != null) {
                    playRecoder(false, url, view);
                }
            }
        };
    }

    /**
     * Plays the received recording with the left-side animation, then marks the message read both
     * on the captured model and, through updateRecodeState, on the list entry at pos; nothing
     * happens when the content is null.
     */
    private View.OnClickListener readClick(final ImageView view,
                                           final ChatModel chatModel, final String url, final int pos, final ChatItemViewHolder vh) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view2) {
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
     * Marks the entry at position as read only while that row lies between the list view's first
     * and last visible positions; with an unset list view this call throws.
     */
    public void updateRecodeState(int position, ChatItemViewHolder vh) {
        int visiblePosition = listview.getFirstVisiblePosition();
        int visiblerLast = listview.getLastVisiblePosition();

        if ((position >= visiblePosition) && (position <= visiblerLast)) {
            list.get(position).getContent().setRead(true);
        }
    }

    public void setListView(ListView listView) {
        this.listview = listView;
    }

    /**
     * One holder type serves all four layouts; pos records the position the view was inflated for,
     * which getView compares before reusing it.
     */
    public static class ChatItemViewHolder {
        public int pos;
        public TextView doctorName;
        public TextView doctorProfessional;
        public TextView time;
        public CircleImageView header;
        public RelativeLayout mic_layout;
        public TextView recoderTime;
        public TextView msg;
        public ImageView imageView;
        public ImageView recoder;
        public TextView web_notice;
        public TextView webTitle;
        private LinearLayout webLayout;
        public TextView order_text;
    }

    /**
     * The single active player and the address it was started with; together they let a second tap
     * on the same playing message act as a stop toggle.
     */
    private MediaPlayer mediaPlayer;
    private String oldUrl = "";

    /**
     * Animation currently shown on a voice icon, shared by the player callbacks and stopSound.
     */
    AnimationDrawable animationDrawable;

    /**
     * Starts playback of url with the left or right voice animation on view, or stops it when that
     * same url is already playing.
     */
    private void playRecoder(final boolean isLeft, final String url, final ImageView view) {
        if (mediaPlayer != null && mediaPlayer.isPlaying() && oldUrl.equals(url)) {
            stopSound();
        } else {
            // Any earlier playback is released before a new player is created, so at most one
            // recording plays at a time.
            stopSound();
            oldUrl = url;
            // Side and icon are remembered so stopSound can restore the icon's static frame if
            // playback is cut short.
            tempLeft = isLeft;
            tempImageView = view;
            mediaPlayer = new MediaPlayer();
            try {
                if (isLeft) {
                    tempImageView.setImageResource(R.drawable.anim_voice_left);
                } else {
                    tempImageView.setImageResource(R.drawable.anim_voice_right);
                }
                // The drawable is read back after setImageResource, so the anim_voice resources
                // must be AnimationDrawables or this cast throws.
                animationDrawable = (AnimationDrawable) view.getDrawable();
                animationDrawable.start();
                LogUtil.error("是否存在", url);
                mediaPlayer.setDataSource(url);
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        // Playback starts only once asynchronous preparation of the data source
                        // has finished.
                        mediaPlayer.start();
                    }
                });
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        if (animationDrawable != null) {
                            animationDrawable.stop();
                        }
                        resetRecodeImageView(isLeft, view);
                    }
                });

                // Returning false means MediaPlayer also calls the completion listener, which
                // stops the animation and resets the icon a second time.
                mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        if (animationDrawable != null) {
                            animationDrawable.stop();
                        }
                        resetRecodeImageView(isLeft, view);
                        return false;
                    }
                });
                // Preparation runs asynchronously, so this call returns without blocking the UI
                // thread; an IOException from setDataSource is only printed and leaves the
                // animation running.
                mediaPlayer.prepareAsync();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Playback is stopped before every refresh, since rebinding may replace the icon that is
     * animating.
     */
    @Override
    public void notifyDataSetChanged() {
        stopSound();
        super.notifyDataSetChanged();
    }

    /**
     * The side and icon of the last started playback, used by stopSound to reset the icon.
     */
    private boolean tempLeft;
    private ImageView tempImageView;

    /**
     * Stops and releases the player, then resets the remembered icon only if its animation was
     * still running, so an icon already reset by completion is left alone.
     */
    public void stopSound() {
        LogUtil.error("stopSound");
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }

        if (animationDrawable != null && animationDrawable.isRunning()) {
            animationDrawable.stop();
            if(tempImageView != null){
                resetRecodeImageView(tempLeft, tempImageView);
            }
        }
    }

    /**
     * Shows the last frame of the left or right voice animation as the resting icon.
     */
    private void resetRecodeImageView(boolean isLeft, ImageView imageView) {
        if (isLeft) {
            imageView.setImageResource(R.mipmap.img_yuyinleft_play4);
        } else {
            imageView.setImageResource(R.mipmap.img_yuyinright_play4);
        }
    }


}
