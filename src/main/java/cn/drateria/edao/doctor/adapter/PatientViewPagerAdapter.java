/*
 * Shows one patient's diagnosis request per ViewPager page, using prepared views handed in with
 * their models. Each list entry supplies a "view" and a "model". setViewData fills in the text,
 * voice and image parts from the model's initial messages. It then shows the patient, either from
 * a cache keyed by family id or by fetching the record with a token-authenticated POST and caching
 * the parsed result. Voice messages share one MediaPlayer; playRecoder first resets the widgets of
 * the clip that last started, kept in the old* fields, then stops or starts playback, and
 * stopSound releases the player.
 */
package cn.drateria.edao.doctor.adapter;

import android.media.MediaPlayer;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.drateria.edao.doctor.R;
import cn.drateria.edao.doctor.application.MainApplication;
import cn.drateria.edao.doctor.application.ParentActivity;
import cn.drateria.edao.doctor.model.DiagnoseMessageModel;
import cn.drateria.edao.doctor.model.DiagnoseModel;
import cn.drateria.edao.doctor.model.PatientModel;

import com.android.volley.ext.HttpCallback;
import com.android.volley.ext.RequestInfo;
import com.android.volley.ext.tools.BitmapTools;
import com.google.gson.Gson;
import com.nigel.library.constants.BaseSimpleConstants;
import com.nigel.library.util.LogUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PatientViewPagerAdapter extends PagerAdapter {

    private ParentActivity activity;
    private List<HashMap<String, Object>> list;
    private BitmapTools bitmapTools;
    /**
     * Cache of fetched patients keyed by family id; only a successful fetch adds to it, and
     * nothing in this class removes entries.
     */
    private Map<String, PatientModel> patientModelMap;
    /**
     * The one player shared by every page; null when nothing is loaded or after stopSound.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Content path of the clip most recently handed to the player, compared on the next tap to
     * decide between stopping and switching clips.
     */
    private String oldUrl;
    /**
     * oldBtn, oldAnim and oldType are the widgets of the last clip that reached the prepared
     * state, reset at the start of every playRecoder call.
     */
    private ImageView oldBtn;
    private ImageView oldAnim;
    private TextView oldType;
    /**
     * A single animation instance is loaded once and reused for whichever clip is currently
     * playing.
     */
    private Animation animation;

    public PatientViewPagerAdapter(List<HashMap<String, Object>> list, ParentActivity activity) {
        this.list = list;
        this.activity = activity;
        bitmapTools = activity.bitmapTools;
        patientModelMap = new HashMap<String, PatientModel>();
        animation = AnimationUtils.loadAnimation(activity, R.anim.playing_rotate);
    }

    @Override
    public int getCount() {
        // A null or empty list both give zero pages.
        return list != null && list.size() > 0 ? list.size() : 0;
    }

    @Override
    public boolean isViewFromObject(View arg0, Object arg1) {
        // Each page key is the page view itself, because instantiateItem returns the view it adds.
        return arg0 == arg1;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The same View object from the list is added every time its position is instantiated, so
        // it depends on destroyItem having removed it first; addView rejects a child that already
        // has a parent.
        View view = setViewData(position);
        container.addView(view);
        return view;
    }

    @Override
    public int getItemPosition(Object object) {
        // Returning POSITION_NONE makes notifyDataSetChanged destroy and re-instantiate every
        // page, so each page is bound again from its model.
        return PagerAdapter.POSITION_NONE;
    }

    /**
     * Binds the prepared view at this position to its DiagnoseModel and returns it; patient
     * details may arrive later from the network callback.
     */
    private View setViewData(int position) {
        HashMap<String, Object> map = list.get(position);
        View view = (View) map.get("view");

        final ImageView imageView = (ImageView) view.findViewById(R.id.nearby_icon);
        final TextView name = (TextView) view.findViewById(R.id.nearby_name);
        final TextView old = (TextView) view.findViewById(R.id.nearby_old);
        final TextView content = (TextView) view.findViewById(R.id.nearby_content);
        final View recordView = view.findViewById(R.id.content_recode);
        final TextView recordTime = (TextView) view.findViewById(R.id.recode_time);
        final ImageView recordBtn = (ImageView) view.findViewById(R.id.recode_btn);
        final ImageView recordAnim = (ImageView) view.findViewById(R.id.recoding_playing_anim);
        final TextView recordType = (TextView) view.findViewById(R.id.recode_type);
        LinearLayout images = (LinearLayout) view.findViewById(R.id.nearby_images);

        final DiagnoseModel model = (DiagnoseModel) map.get("model");
        List<DiagnoseMessageModel> messageModels = model.getInitMessage();
        final ArrayList<String> imageList = new ArrayList<>();
        // Messages are applied in order, and text and sound each hide the other's view, so the
        // last of them wins; for example, txt then sound leaves only the sound row visible.
        for (int i = 0; i < messageModels.size(); i++) {
            final DiagnoseMessageModel m = messageModels.get(i);
            switch (m.getType()) {
                case "txt":
                    content.setVisibility(View.VISIBLE);
                    recordView.setVisibility(View.GONE);
                    content.setText(m.getContent());
                    break;
                case "img":
                    imageList.add(m.getContent());
                    break;
                case "sound":
                    recordView.setVisibility(View.VISIBLE);
                    content.setVisibility(View.GONE);
                    recordTime.setText(m.getTime());
                    recordType.setText("点击播放");
                    // The listener captures this message, so if several sound messages exist the
                    // last one's listener replaces the earlier ones.
                    recordView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            playRecoder(m, recordBtn, recordType, recordAnim);
                        }
                    });
                    break;
            }
        }

        // Fills min(image count, slot count) slots from the left; for example, 2 paths and 3 slots
        // fill slots 0 and 1 and leave slot 2 as it was, while 5 paths and 3 slots fill all 3. An
        // empty path leaves its slot unchanged.
        if (imageList.size() < images.getChildCount()) {
            for (int i = 0; i < imageList.size(); i++) {
                String path = imageList.get(i);
                if (!TextUtils.isEmpty(path)) {
                    bitmapTools.display(images.getChildAt(i), "http://files.example/" + imageList.get(i), R.mipmap.img_default_avata);
                }
            }
        } else {
            for (int i = 0; i < images.getChildCount(); i++) {
                String path = imageList.get(i);
                if (!TextUtils.isEmpty(path)) {
                    bitmapTools.display(images.getChildAt(i), "http://files.example/" + imageList.get(i), R.mipmap.img_default_avata);
                }
            }
        }

        // A cache hit shows the patient at once; a miss fetches the record and shows it when the
        // response arrives.
        final PatientModel patient = patientModelMap.get(model.getFamilyId());
        if (patient == null) {
            RequestInfo info = new RequestInfo();
            info.url = "https://api.example:3000/iface/token/user/family/get";
            info.params.put("uuid", model.getFamilyId());
            // The request carries the token of the account currently held by the application.
            info.headers.put("token", ((MainApplication) activity.getApplication()).getAccount().getToken());
            activity.httpTools.post(info, new HttpCallback() {
                @Override
                public void onStart() {
                }

                @Override
                public void onFinish() {

                }

                @Override
                public void onResult(String string) {
                    LogUtil.error("FAMILY_DETAIL onResult:" + string);
                    try {
                        JSONObject jsonObject = new JSONObject(string);
                        String code = jsonObject.getString("code");
                        String message = jsonObject.getString("content");
                        if (BaseSimpleConstants.isOK(code)) {
                            PatientModel patientModel = new Gson().fromJson(message, PatientModel.class);
                            patientModelMap.put(model.getFamilyId(), patientModel);
                            showPatient(patientModel, name, old, imageView);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(Exception e) {
                    LogUtil.error("onError:" + e.getMessage());
                }

                @Override
                public void onCancelled() {

                }

                @Override
                public void onLoading(long count, long current) {

                }
            });
        } else {
            showPatient(patient, name, old, imageView);
        }

        return view;
    }

    /** Name, age with the sex icon, and portrait of a page's patient, fetched or cached. */
    private void showPatient(PatientModel patient, TextView name, TextView old, ImageView imageView) {
        name.setText(patient.getName());
        old.setText(patient.getShowAge());
        // A sex value of 0 gets the female icon; every other value gets the male icon.
        if (patient.getSex() == 0) {
            old.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.ic_female, 0, 0, 0);
        } else {
            old.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.ic_male, 0, 0, 0);
        }
        String path = patient.getPortrait();
        // The portrait path is appended to the file host prefix, with the default avatar shown
        // until the image loads or if it fails.
        bitmapTools.display(imageView, "http://files.example/" + path, R.mipmap.img_default_avata);
    }

    /**
     * Tapping a clip that is currently playing stops it; any other tap, including on the same clip
     * while it is still buffering (isPlaying is false then), releases the old player and starts
     * the tapped clip in a fresh one.
     */
    private void playRecoder(final DiagnoseMessageModel model, final ImageView recode_btn, final TextView recode_type, final ImageView recode_anim) {
        if (oldType != null) {
            oldType.setText("点击播放");
        }
        if (oldAnim != null) {
            oldAnim.clearAnimation();
            oldAnim.setVisibility(View.INVISIBLE);
        }
        if (oldBtn != null) {
            oldBtn.setImageResource(R.mipmap.img_record_play);
        }
        if (mediaPlayer != null && mediaPlayer.isPlaying() && oldUrl.equals(model.getContent())) {
            stopSound();
        } else {
            stopSound();
            // A new player is created for every start, because stopSound has released and nulled
            // the previous one.
            mediaPlayer = new MediaPlayer();
            try {
                oldUrl = model.getContent();
                final String url = "http://files.example/" + model.getContent();
                LogUtil.error(url);
                mediaPlayer.setDataSource(url);
                mediaPlayer.prepareAsync();
                recode_type.setText("正在缓冲");
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        // The widgets are recorded as the current ones only once the clip is
                        // prepared, so a clip that never prepares leaves nothing for the next tap
                        // to reset.
                        mediaPlayer.start();
                        recode_type.setText("正在播放");
                        recode_anim.setVisibility(View.VISIBLE);
                        recode_anim.startAnimation(animation);
                        recode_btn.setImageResource(R.mipmap.img_record_stop);
                        oldType = recode_type;
                        oldAnim = recode_anim;
                        oldBtn = recode_btn;
                    }
                });
                // Completion restores this row's idle state but keeps the player, which is
                // released on the next tap or by stopSound.
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        recode_type.setText("点击播放");
                        recode_anim.clearAnimation();
                        recode_anim.setVisibility(View.INVISIBLE);
                        recode_btn.setImageResource(R.mipmap.img_record_play);
                    }
                });
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Stops playback if it is running and releases the player; after the first call the field is
     * null, so a second call does nothing.
     */
    public void stopSound() {
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

}
