/*
 * Shows consultation cards for a list of DiagnoseModel inside NearbyPatientActivity. Each bind
 * fills the card's text, voice clip and image area from the model's initial messages and wires the
 * answer button back to the activity. It also sends one user-info request per chat member other
 * than the logged-in doctor, and the replies fill in the name and avatar later. One MediaPlayer,
 * with its animation and icon, is shared by all rows. playRecoder toggles playback for a clip, and
 * stopSound releases the player and resets the icon.
 */
package cn.drateria.edao.doctor.adapter;

import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.drateria.edao.doctor.R;
import cn.drateria.edao.doctor.activity.NearbyPatientActivity;
import cn.drateria.edao.doctor.application.MainApplication;
import cn.drateria.edao.doctor.model.DiagnoseChatMemberModel;
import cn.drateria.edao.doctor.model.DiagnoseMessageModel;
import cn.drateria.edao.doctor.model.DiagnoseModel;
import cn.drateria.edao.doctor.model.PatientModel;

import com.android.volley.ext.HttpCallback;
import com.android.volley.ext.RequestInfo;
import com.android.volley.ext.tools.BitmapTools;
import com.nigel.library.constants.BaseSimpleConstants;
import com.nigel.library.util.LogUtil;
import com.nigel.library.widget.ZoomPopupWindow;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PatientListAdapter extends BaseAdapter {
    private Map<String, PatientModel> patientModelMap = new HashMap<String, PatientModel>();
    private final LayoutInflater inflater;
    private ArrayList<DiagnoseModel> models;
    private BitmapTools bitmapTools;
    private NearbyPatientActivity activity;
    private MainApplication mainApplication;
    private MediaPlayer mediaPlayer;
    /**
     * Icon of the row whose clip is playing, so stopSound can reset it after the user switches
     * rows.
     */
    private ImageView tempImageView;
    /**
     * Content path of the clip last started; playRecoder compares it to decide whether a click
     * means stop or play.
     */
    private String oldUrl = "";
    private final Animation animation;
    /**
     * Voice animation of the playing row; it is replaced each time a new clip starts.
     */
    AnimationDrawable animationDrawable;

    /**
     * Takes bitmapTools and mainApplication from the activity, so both must already be set when
     * the adapter is built.
     */
    public PatientListAdapter(ArrayList<DiagnoseModel> models, NearbyPatientActivity activity) {
        this.models = models;
        bitmapTools = activity.bitmapTools;
        this.activity = activity;
        mainApplication = activity.mainApplication;
        animation = AnimationUtils.loadAnimation(activity, R.anim.playing_rotate);
        inflater = LayoutInflater.from(activity);
    }

    @Override
    public int getCount() {
        // A null list gives an empty adapter instead of throwing.
        return models != null ? models.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        // No item objects or ids are provided; callers must go through the models list directly.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // A recycled view is reused only when its holder was made for the same position; otherwise
        // a new row is inflated, so holder.pos always equals position.
        if (convertView != null && ((ViewHolder) convertView.getTag()).pos == position) {
            viewHolder = (ViewHolder) convertView.getTag();
        } else {
            viewHolder = new ViewHolder();
            viewHolder.pos = position;
            convertView = inflater.inflate(R.layout.nearby_question_item, null);
            convertView.setTag(viewHolder);
        }
        // View lookups, listeners and the user-info requests run again on every call, including
        // reused rows.
        setViewData(viewHolder, convertView);
        return convertView;
    }

    private View setViewData(final ViewHolder viewHolder, View view) {
        // The model is picked by holder.pos, which equals the requested position on both paths
        // above.
        final DiagnoseModel model = models.get(viewHolder.pos);
        viewHolder.imageView = (ImageView) view.findViewById(R.id.header);
        viewHolder.name = (TextView) view.findViewById(R.id.name);
        viewHolder.old = (TextView) view.findViewById(R.id.age);
        viewHolder.content = (TextView) view.findViewById(R.id.problem_description);
        viewHolder.recodeLayout = view.findViewById(R.id.recode_layout);
        viewHolder.recoderImg = (ImageView) view.findViewById(R.id.mic_recoder);
        viewHolder.recordTime = (TextView) view.findViewById(R.id.time);
        viewHolder.recordBtn = (ImageView) view.findViewById(R.id.recode_btn);
        viewHolder.recordAnim = (ImageView) view.findViewById(R.id.recoding_playing_anim);
        viewHolder.recordType = (TextView) view.findViewById(R.id.recode_type);
        viewHolder.answer_btn = (TextView) view.findViewById(R.id.answer_btn);
        viewHolder.answer_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.goBtn(model);
            }
        });

        viewHolder.singleImg = (ImageView) view.findViewById(R.id.single_image);
        final LinearLayout images = (LinearLayout) view.findViewById(R.id.img_layout);
        List<DiagnoseMessageModel> messageModels = model.getInitMessage();
        ArrayList<String> imageList = new ArrayList<>();
        // Messages are applied in order. "txt" hides the voice area and "sound" shows it, so
        // whichever of the two comes last decides. A "sound" message also replaces the description
        // with a fixed voice-clip label.
        for (int i = 0; i < messageModels.size(); i++) {
            final DiagnoseMessageModel m = messageModels.get(i);
            switch (m.getType()) {
                case "txt":
                    viewHolder.content.setVisibility(View.VISIBLE);
                    viewHolder.recodeLayout.setVisibility(View.GONE);
                    viewHolder.content.setText(m.getContent());
                    break;
                case "img":
                    imageList.add(m.getContent());
                    break;
                case "sound":
                    viewHolder.recodeLayout.setVisibility(View.VISIBLE);
                    viewHolder.content.setText("病情录音");
                    StringBuffer stringBuffer = new StringBuffer();
                    // The duration is capped at 30, and two spaces are added per second to widen
                    // the bubble: "12" gives 24 spaces then 12'', and "45" gives 60 spaces then
                    // 30''.
                    int t = Integer.parseInt(m.getTime());
                    if (t > 30) {
                        t = 30;
                    }
                    for (int j = 0; j < t; j++) {
                        stringBuffer.append("  ");
                        LogUtil.error("添加空格 :");
                    }
                    LogUtil.error("time :" + viewHolder.recordTime.getText());
                    viewHolder.recordTime.setText(stringBuffer.toString() + t + "''");

                    // The click passes this message and row icon to the shared player.
                    viewHolder.recodeLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            playRecoder(m, viewHolder.recoderImg);
                        }
                    });
                    break;
            }
        }
        // No images hides both image areas, one image uses the single view, and two or more use
        // the child views of the image layout.
        if (imageList.size() == 0) {
            viewHolder.singleImg.setVisibility(View.GONE);
            images.setVisibility(View.GONE);
        } else if (imageList.size() == 1) {
            viewHolder.singleImg.setVisibility(View.VISIBLE);
            images.setVisibility(View.GONE);
        } else {
            viewHolder.singleImg.setVisibility(View.GONE);
            images.setVisibility(View.VISIBLE);
        }

        if (imageList.size() > 1) {
            // At most as many images as the layout has children are bound. With 3 children, 2
            // images fill children 0 and 1, while 5 images fill all 3 children and the other 2 are
            // skipped.
            if (imageList.size() < images.getChildCount()) {
                for (int k = 0; k < imageList.size(); k++) {
                    final String path = imageList.get(k);
                    // Empty paths leave that child without a new image or click handler.
                    if (!TextUtils.isEmpty(path)) {
                        bitmapTools.display(images.getChildAt(k), "http://oss.example/" + path, R.mipmap.img_default_avata);
                        images.getChildAt(k).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                new ZoomPopupWindow(activity).showMatchScreen("http://oss.example/" + path);
                            }
                        });
                    }
                }
            } else {
                for (int k = 0; k < images.getChildCount(); k++) {
                    final String path = imageList.get(k);
                    if (!TextUtils.isEmpty(path)) {
                        bitmapTools.display(images.getChildAt(k), "http://oss.example/" + path, R.mipmap.img_default_avata);
                        images.getChildAt(k).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                new ZoomPopupWindow(activity).showMatchScreen("http://oss.example/" + path);
                            }
                        });
                    }
                }
            }
        } else if (imageList.size() == 1) {
            final String path = imageList.get(0);
            if (!TextUtils.isEmpty(path)) {
                bitmapTools.display(viewHolder.singleImg, "http://oss.example/" + path, R.mipmap.img_default_avata);
                viewHolder.singleImg.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Clicking an image opens it in a full-screen zoom popup.
                        new ZoomPopupWindow(activity).showMatchScreen("http://oss.example/" + path);
                    }
                });
            }
        }

        // Members whose uid matches the logged-in doctor are skipped; a request goes out for each
        // other member.
        String doctorid = mainApplication.getAccount().getUid();
        ArrayList<DiagnoseChatMemberModel> users = model.getUsers();
        for (int i = 0; i < users.size(); i++) {
            if (!doctorid.equals(users.get(i).getUid())) {
                RequestInfo info = new RequestInfo();
                info.url = "https://api.example:3000/iface/user";
                info.params.put("uid", users.get(i).getUid());
                // The reply arrives later and writes into this holder's views. With several
                // non-doctor members, each reply overwrites name and avatar, so the last one to
                // arrive wins.
                activity.httpTools.post(info, new HttpCallback() {
                    @Override
                    public void onLoading(long length, long current) {

                    }

                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onFinish() {
                    }

                    @Override
                    public void onResult(String result) {
                        LogUtil.error("患者信息:" + result);
                        try {
                            JSONObject jsonObject = new JSONObject(result);
                            String code = jsonObject.getString("code");
                            String message = jsonObject.getString("content");
                            if (BaseSimpleConstants.isOK(code)) {
                                // The "content" field holds JSON text, so it is parsed a second
                                // time to read the profile.
                                jsonObject = new JSONObject(message);
                                String name = jsonObject.getString("nickName");
                                String portrait = jsonObject.getString("portrait");
                                LogUtil.error("name:" + name + "portrait:" + portrait);
                                // A missing name arrives as the literal text "null" or as empty;
                                // both show the anonymous-user label.
                                if (!name.equals("null") && !name.isEmpty()) {
                                    viewHolder.name.setText(name);
                                } else {
                                    viewHolder.name.setText("匿名用户");
                                }
                                // The avatar is loaded whether or not a name was present.
                                bitmapTools.display(viewHolder.imageView, "http://oss.example/" + portrait, R.mipmap.img_default_avata);
                            }
                        } catch (JSONException e) {
                            // A malformed reply is printed and the row keeps whatever name and
                            // avatar it had.
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(Exception e) {

                    }

                    @Override
                    public void onCancelled() {

                    }
                });
            }
        }

        return view;
    }

    private void playRecoder(DiagnoseMessageModel model, ImageView recoderImg) {
        // Clicking the clip that is already playing only stops it; any other click stops the
        // current clip first and then starts the new one.
        if (mediaPlayer != null && mediaPlayer.isPlaying() && oldUrl.equals(model.getContent())) {
            stopSound();
        } else {
            stopSound();
            tempImageView = recoderImg;
            mediaPlayer = new MediaPlayer();
            try {
                // The animated drawable is set before getDrawable so the cast to AnimationDrawable
                // below finds it.
                tempImageView.setImageResource(R.drawable.anim_voice_left);
                oldUrl = model.getContent();
                String url = "http://oss.example/" + model.getContent();
                animationDrawable = (AnimationDrawable) recoderImg.getDrawable();
                animationDrawable.start();
                LogUtil.error(url);
                mediaPlayer.setDataSource(url);
                // Preparation runs asynchronously and playback begins in onPrepared; the listeners
                // are attached right after this call.
                mediaPlayer.prepareAsync();

                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        mediaPlayer.start();
                    }
                });

                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        if (animationDrawable != null) {
                            animationDrawable.stop();
                        }
                        // When the clip finishes, the animation stops and the icon returns to its
                        // still frame.
                        recoderImg.setImageResource(R.mipmap.img_yuyinleft_play4);
                    }
                });

                mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        LogUtil.error("what,extra:" + what + ";" + extra);
                        recoderImg.setImageResource(R.mipmap.img_yuyinleft_play4);
                        // Returning false makes MediaPlayer also call the completion listener
                        // after an error.
                        return false;
                    }
                });
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Public so the activity can end playback. It stops the player only while playing, but always
     * releases it and clears the field, then resets the icon only if the animation is still
     * running.
     */
    public void stopSound() {
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (animationDrawable != null && animationDrawable.isRunning()) {
            animationDrawable.stop();
            if (tempImageView != null) {
                tempImageView.setImageResource(R.mipmap.img_yuyinleft_play4);
            }
        }
    }

    private class ViewHolder {
        ImageView imageView;
        TextView name, old, content;
        View recodeLayout;
        ImageView recoderImg, singleImg;
        TextView recordTime, recordType, answer_btn;
        ImageView recordBtn, recordAnim;
        int pos;
    }


}
