/*
 * Shows a consultation's description in up to three sections, each picked by a model's des tag,
 * plus a strip of thumbnails built from every image-type model. onCreate reads the model list from
 * the arguments and creates the bitmap loader and the zoom popup. onCreateView then fills each
 * matching section through setData and adds the thumbnails to the first section. A recording's
 * button calls playRecoder, which keeps one shared MediaPlayer and remembers the last prepared row
 * in oldType, oldAnim and oldBtn so the next tap can reset it. onDestroy stops and releases that
 * player.
 */
package cn.drateria.edao.doctor.fragments;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.drateria.edao.doctor.R;
import cn.drateria.edao.doctor.application.ParentFragment;
import cn.drateria.edao.doctor.constants.ChatContentType;
import cn.drateria.edao.doctor.model.DiagnoseMessageModel;

import com.android.volley.ext.tools.BitmapTools;
import com.nigel.library.util.LogUtil;
import com.nigel.library.util.ToolsUtil;
import com.nigel.library.widget.ZoomPopupWindow;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.util.ArrayList;

public class GroupDiagnoseDesFragment extends ParentFragment {
	/**
	 * Read from the "model" argument in onCreate; onCreateView walks it directly, so the argument
	 * must be present.
	 */
	private ArrayList<DiagnoseMessageModel> list;
	private View illness_des;
	/**
	 * Content paths of image-type models, each joined to a fixed base prefix for both the
	 * thumbnail and the zoomed view.
	 */
	private ArrayList<String> images = new ArrayList<>();
	private BitmapTools tools;
	private ZoomPopupWindow zoomPopupWindow;
	private MediaPlayer mediaPlayer;
	private Animation animation;

	/**
	 * Indexed by setData's type argument: 0 for des "default", 1 for "cure", 2 for "history".
	 */
	private String[] sectionTitles = { "病情描述", "药物治疗情况", "问诊经历" };
	/**
	 * Views of the row whose recording last reached prepared; playRecoder resets them before a new
	 * playback, and onDestroy clears oldAnim's animation.
	 */
	private TextView oldType;
	private ImageView oldAnim;
	private ImageView oldBtn;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		list = getArguments()
				.<DiagnoseMessageModel> getParcelableArrayList("model");
		tools = new BitmapTools(getActivity());
		zoomPopupWindow = new ZoomPopupWindow(getActivity());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_group_des, null);
		illness_des = view.findViewById(R.id.illness_des);
		View drug_des = view.findViewById(R.id.drug_des);
		View diagnose_des = view.findViewById(R.id.diagnose_des);
		// Each matching des rewrites its section, so when two models share a des the later one in
		// the list is shown. Images are collected whatever their des, afresh for each new view.
		images.clear();
		for (int i = 0; i < list.size(); i++) {
			DiagnoseMessageModel model = list.get(i);
			LogUtil.error("model.getType():" + model.getType());
			// Type and des are checked independently, so an image model that also has a des still
			// reaches setData, where it only sets the title and wires the button.
			if (model.getType().equals(ChatContentType.img.name())) {
				images.add(model.getContent());
			}
			// A null or empty des, or one other than the three known tags, puts the model in no
			// section, and that section keeps its layout visibility.
			if (!TextUtils.isEmpty(model.getDes())) {
				if (model.getDes().equals("default")) {
					illness_des.setVisibility(View.VISIBLE);
					setData(illness_des, model, 0);
				} else if (model.getDes().equals("cure")) {
					drug_des.setVisibility(View.VISIBLE);
					setData(drug_des, model, 1);
				} else if (model.getDes().equals("history")) {
					diagnose_des.setVisibility(View.VISIBLE);
					setData(diagnose_des, model, 2);
				}
			}
		}
		// Thumbnails go into the first section's layout even when no "default" model made that
		// section visible.
		setDefaultDataImage(illness_des);
		return view;
	}

	/**
	 * Sets the title from sectionTitles[type], then shows either the text or the recording row by
	 * model type; any other type leaves both as laid out. The play button is wired for every
	 * model, whatever its type.
	 */
	private void setData(View view, final DiagnoseMessageModel model, int type) {
		TextView textView = (TextView) view.findViewById(R.id.title);
		TextView content_text = (TextView) view.findViewById(R.id.content_text);
		LinearLayout content_recode = (LinearLayout) view
				.findViewById(R.id.content_recode);
		final TextView recode_time = (TextView) view
				.findViewById(R.id.recode_time);
		final ImageView recode_btn = (ImageView) view
				.findViewById(R.id.recode_btn);
		final TextView recode_type = (TextView) view
				.findViewById(R.id.recode_type);
		final ImageView recode_anim = (ImageView) view
				.findViewById(R.id.recoding_playing_anim);
		recode_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				playRecoder(model, recode_btn, recode_type, recode_anim);
			}
		});
		textView.setText(sectionTitles[type]);
		if (model.getType().equals(ChatContentType.txt.name())) {
			content_text.setVisibility(View.VISIBLE);
			content_recode.setVisibility(View.GONE);
			content_text.setText(model.getContent());
		} else if (model.getType().equals(ChatContentType.sound.name())) {
			content_text.setVisibility(View.GONE);
			content_recode.setVisibility(View.VISIBLE);
			recode_time.setText(model.getTime());
			recode_type.setText("点击播放");
		}
	}

	/**
	 * 设置默认数据图片
	 */
	private void setDefaultDataImage(View view) {
		// Looks up the image holders inside the given section; each path gets its own inflated
		// thumbnail, and with no images the holder is hidden.
		View image_layout_parent = view
				.findViewById(R.id.image_layout_parent);
		LinearLayout imageLayout = (LinearLayout) view
				.findViewById(R.id.image_layout);
		LogUtil.error("images.size=" + images.size());
		if (images.size() > 0) {
			image_layout_parent.setVisibility(View.VISIBLE);
			for (int i = 0; i < images.size(); i++) {
				View myView = View
						.inflate(getActivity(), R.layout.group_des_image, null);
				ImageView imageView = (ImageView) myView.findViewById(R.id.image);
				tools.display(imageView, "http://files.example/" + images.get(i),
						R.mipmap.img_deletion_image);
				if(imageLayout==null) LogUtil.error("imageLayout ==null");
				if(imageView==null) LogUtil.error("imageView ==null");
				// createClick binds the listener to this thumbnail's own path, so a tap zooms the
				// image that was tapped.
				imageView.setOnClickListener(createClick(images.get(i)));
				imageLayout.addView(myView);
			}
		}else{
			image_layout_parent.setVisibility(View.GONE);
		}

	}

	/**
	 * Builds the path into the zoomed image's address the same way the thumbnail address is built.
	 */
	private View.OnClickListener createClick(final String url) {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				zoomPopupWindow.showMatchScreen("http://files.example/" + url);
			}
		};
	}

	@Override
	public void onDestroy() {
		// Stops only a playing player, then releases it and clears the field so nothing uses a
		// released player.
		if (mediaPlayer != null) {
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.stop();
			}
			mediaPlayer.release();
			mediaPlayer = null;
		}
		if (oldAnim != null) {
			oldAnim.clearAnimation();
		}
		super.onDestroy();
	}

	/**
	 * Frees any current player and returns the previously playing row to its idle look, then
	 * prepares a new player for the model's content path asynchronously. The row shows the
	 * buffering text until onPrepared starts playback, shows the rotating animation and the stop
	 * icon, and records the row in the old fields; onCompletion puts the row back to idle.
	 */
	private void playRecoder(DiagnoseMessageModel model,
			final ImageView recode_btn, final TextView recode_type,
			final ImageView recode_anim) {
		if (mediaPlayer != null) {
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.stop();
			}
			mediaPlayer.release();
			mediaPlayer = null;
		}
		// This reset also runs when the tapped row is the one playing, so tapping it begins
		// buffering again from the start rather than stopping.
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

		mediaPlayer = new MediaPlayer();

		try {
			String url = "http://files.example/" + model.getContent();
			LogUtil.error(url);
			mediaPlayer.setDataSource(url);
			// Playback starts only in onPrepared, once the asynchronous preparation finishes.
			mediaPlayer.prepareAsync();
			recode_type.setText("正在缓冲");
			animation = AnimationUtils.loadAnimation(getActivity(),
					R.anim.playing_rotate);
			mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					mediaPlayer.start();
					recode_type.setText("正在播放");
					recode_anim.setVisibility(View.VISIBLE);
					recode_anim.startAnimation(animation);
					recode_btn.setImageResource(R.mipmap.img_record_stop);
					// The old fields are set only after preparation succeeds, so a row that never
					// prepares is not reset by the next tap.
					oldType = recode_type;
					oldAnim = recode_anim;
					oldBtn = recode_btn;

				}
			});
			mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

				@Override
				public void onCompletion(MediaPlayer mp) {
					// Restores the idle label, icon and hidden animation; the old fields still
					// point at this row, so the next tap resets it again with no visible change.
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

	@Override
	public void onResume() {
		super.onResume();
		// Analytics page timing under the class name, ended in onPause.
		MobclickAgent.onPageStart(ToolsUtil.getClassName(getClass()));
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(ToolsUtil.getClassName(getClass()));
	}
}
