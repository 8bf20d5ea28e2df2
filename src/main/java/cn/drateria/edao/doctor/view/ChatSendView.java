/*
 * Chat input bar that switches between a text mode (edit box plus a send button, or a photo button
 * when the box is empty) and a voice mode (a hold-to-talk label). Text, image and voice messages
 * are each built as a ChatModel with item tag 1 and handed to the SendCallback, while recording
 * state is mirrored to the RecodeCallback. The text watcher keeps exactly one of send and photo
 * visible, and the click handler uses that visibility to choose between sending text and opening
 * the photo dialog. Both callbacks and the photo dialog must be set before the user interacts,
 * since the handlers call them directly.
 */
package cn.drateria.edao.doctor.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.drateria.edao.doctor.R;
import cn.drateria.edao.doctor.application.MainApplication;
import cn.drateria.edao.doctor.constants.ChatContentType;
import cn.drateria.edao.doctor.constants.keeper.RecoderConstants;
import cn.drateria.edao.doctor.model.ChatModel;

import com.nigel.library.util.KeyboardUtil;
import com.nigel.library.util.LogUtil;
import com.nigel.library.util.PhoneMsgUtil;
import com.nigel.library.util.SoundsUtil;
import com.nigel.library.widget.dialog.TakePhotoDialog;

import java.io.File;
import java.io.IOException;

public class ChatSendView extends LinearLayout implements TextWatcher,View.OnClickListener,View.OnTouchListener{
    private Context context;


    private ImageView recoderBtn;
    private TextView recodeChart;
    /**
     * True while voice mode is shown; each tap on recoderBtn flips it.
     */
    private boolean isClick = false;
    private EditText mEditText;
    private TextView send;
    private ImageView photo;

    private View sendParent;


    //录音
    private SendCallback sendCallback;
   private RecodeCallback recodeCallback;
    private SoundsUtil soundsUtil;



    private String recoderUrl;
    private RecoderConstants recoderConstants;
    private String token;

    private TakePhotoDialog takePhotoDialog;
    public ChatSendView(Context context) {
        super(context);
        init(context);
    }

    public ChatSendView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ChatSendView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public void setPhotoDialog(TakePhotoDialog takePhoto){
        this.takePhotoDialog=takePhoto;

    }
    /**
     * The application context must be a MainApplication with an account, because the cast and
     * getToken run here during construction.
     */
    private void init(Context context) {
        this.context = context;
        soundsUtil=new SoundsUtil();
        recoderConstants=new RecoderConstants(context);

        inflate(context, R.layout.view_chat_send, this);
        recoderBtn = (ImageView) findViewById(R.id.recoderbutton);
        send=(TextView)findViewById(R.id.send);
        mEditText=(EditText)findViewById(R.id.edittext);
        mEditText.addTextChangedListener(this);

        photo=(ImageView)findViewById(R.id.takePhoto);
        recodeChart=(TextView)findViewById(R.id.recode_chart);

        recodeChart.setOnTouchListener(this);
        recoderBtn.setOnClickListener(this);

        MainApplication app=(MainApplication)context.getApplicationContext();

        token=app.getAccount().getToken();

        sendParent=findViewById(R.id.send_parent);
        sendParent.setOnClickListener(this);
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
  LogUtil.error("wid:"+widthMeasureSpec+";hei:"+heightMeasureSpec);
        super.onMeasure(widthMeasureSpec, PhoneMsgUtil.dip2px(context,46));
    }





    @Override
    public void onClick(View v) {
        // One tap target covers both the send and photo buttons, and whichever is visible decides
        // the action.
        if (v == sendParent) {

            // send is visible only while the box holds text (see onTextChanged), so this branch
            // sends text and the other opens the photo dialog.
            if (send.getVisibility() == View.VISIBLE) {
                send.setVisibility(View.GONE);
                photo.setVisibility(View.VISIBLE);

                ChatModel chatSendModel = new ChatModel();
                chatSendModel.setItemTag(1);
                chatSendModel.setType(ChatContentType.txt.name());
                chatSendModel.setContent(mEditText.getText().toString());

                chatSendModel.setRead(true);
                sendCallback.sendMsg(chatSendModel);

                // Clearing the box also fires onTextChanged, which repeats the send/photo swap
                // made above.
                mEditText.setText("");
            }else{
                takePhotoDialog.buildSettingDialog();
            }
        } else if (v == recoderBtn) {

            KeyboardUtil.closeKeyboard(context, mEditText);//关键盘
            // When leaving voice mode, the send button returns only if the trimmed text is
            // non-empty, so text made only of spaces leaves the photo button showing.
            if (isClick) {

                recodeChart.setVisibility(GONE);
                mEditText.setVisibility(VISIBLE);
                recoderBtn.setImageResource(R.drawable.tool_ic_vioce_click);
                String text = mEditText.getText().toString().trim();

                if (text != null && !text.equals("")) {
                    send.setVisibility(VISIBLE);
                    photo.setVisibility(GONE);
                }
                isClick = false;

            } else {
                // Entering voice mode always shows the photo button, even when text is waiting in
                // the hidden edit box.
                recodeChart.setVisibility(VISIBLE);
                mEditText.setVisibility(GONE);
                recoderBtn.setImageResource(R.drawable.tool_ic_pen_click);
                send.setVisibility(GONE);
                photo.setVisibility(VISIBLE);
                isClick = true;

            }
        }
    }


    /**
     * touchdownTime and oldY record the press that starts a recording, and dy holds the vertical
     * finger distance from that press.
     */
    private long touchdownTime;
    private int oldY;

    public int dy;

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchdownTime = System.currentTimeMillis();
                dy = 0;


                recodeCallback.recodeStart();
                recodeChart.setBackgroundResource(R.drawable.bg_voicebutton_pressed);
                recodeChart.setTextColor(Color.WHITE);
                recodeChart.setText("松开 发送");

                oldY = (int) event.getY();
                try {
                    // If recording fails, recoderUrl becomes null, so the release that follows
                    // neither deletes nor sends anything.
                    recoderUrl = soundsUtil.startRecode(recoderConstants.RECODER__PATH());

                } catch (IOException e) {
                    LogUtil.error(e.getMessage());
                    recoderUrl = null;
                    recodeChart.setText("录音出错 抬起重试");
                    recodeChart.setBackgroundResource(R.drawable.bg_voicebutton_normal);
                }

                break;

            case MotionEvent.ACTION_UP:
                LogUtil.error("UP", "up");
                soundsUtil.stopRecode();
                //计算时长
                long endTouchdownTime = System.currentTimeMillis();
                //改变背景
                recodeChart.setBackgroundResource(R.drawable.bg_voicebutton_normal);
                recodeChart.setTextColor(getResources().getColor(R.color.content));
                recodeChart.setText("按住 说话");

                // Counts whole seconds, truncated. A 1,900 ms press gives 1 and is not sent, since
                // sending needs more than 1, which means at least 2,000 ms.
                int recodertime = (int) (endTouchdownTime - touchdownTime) / 1000;
                //两种情况
                //松开删除当前语音文件
                //大于一秒的时候发送语音

                if (dy > 300) {
                    // Releasing after a vertical slide of more than 300 pixels cancels the
                    // message, and the recorded file is deleted instead of sent.
                    if (recoderUrl != null) {
                        File file = new File(recoderUrl);
                        if (file.exists())
                            file.delete();
                    }
                } else {

                    if (recodertime > 1 && recoderUrl != null) {
                        //发送语音
                        ChatModel chatSendModel = new ChatModel();
                        chatSendModel.setType(ChatContentType.sound.name());
                        chatSendModel.setItemTag(1);
                        chatSendModel.setContent(recoderUrl);
                        // The duration in seconds travels as a string next to the file path in
                        // content.
                        chatSendModel.setTime(String.valueOf(recodertime));
                        sendCallback.sendMsg(chatSendModel);
                    }
                }
                // Called on every release, whether the message was sent, cancelled or never
                // recorded.
                recodeCallback.recodeStop();

                break;
            case MotionEvent.ACTION_MOVE:
                // The distance is absolute, so sliding up or down past 300 px arms the cancel, and
                // moving back within 300 px re-arms sending.
                dy = Math.abs((int) event.getY() - oldY);
                if (dy > 300) {
                    recodeCallback.recodeStateChange(false);
                    recodeChart.setText("抬起手指 取消发送");

                } else {
                    recodeCallback.recodeStateChange(true);
                    recodeChart.setText("松开 发送");
                }
                break;
            // A cancelled gesture stops recording but neither sends nor deletes the file.
            case MotionEvent.ACTION_CANCEL:
                recodeCallback.recodeStop();
                soundsUtil.stopRecode();
                //改变背景
                recodeChart.setBackgroundResource(R.drawable.bg_voicebutton_normal);
                recodeChart.setTextColor(getResources().getColor(R.color.content));
                recodeChart.setText("按住 说话");
                break;
            default:
                break;
        }
        // Returning true for DOWN is what makes the MOVE and UP events of the same gesture reach
        // this listener.
        return true;
    }



    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Reads the box directly, so any non-empty text, even spaces, shows send in place of
        // photo.
        String text=mEditText.getText().toString();
        LogUtil.error("s1",text);
        if(!text.equals("")) {
            send.setVisibility(View.VISIBLE);
            photo.setVisibility(View.GONE);
        }else{
            LogUtil.error("onTextChanged",""+count);

            send.setVisibility(View.GONE);
            photo.setVisibility(View.VISIBLE);

        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    public void sendMsgCallback(SendCallback sendMsgCallback){
        this.sendCallback=sendMsgCallback;
    }
    public interface SendCallback{
       public void sendMsg(ChatModel chatSendModel);
    }

    /**
     * Sends an image message whose content is the given url, with item tag 1.
     */
    public void sendImageCallback(Drawable drawable, String url) {
        ChatModel chatSendModel = new ChatModel();
        chatSendModel.setType(ChatContentType.img.name());
        chatSendModel.setContent(url);
        chatSendModel.setItemTag(1);
        sendCallback.sendMsg(chatSendModel);
    }
    public interface RecodeCallback{
        public void recodeStart();
        public void recodeStateChange(boolean flag);
        public void  recodeStop();
    }

    public void sendRecodeCallback(RecodeCallback recodeCallback){
        this.recodeCallback=recodeCallback;
    }
}
