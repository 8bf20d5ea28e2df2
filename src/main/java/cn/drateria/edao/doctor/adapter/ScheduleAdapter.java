/*
 * Lists schedule entries, each showing its work time as hours and minutes, its title and a row of
 * portraits for its attached users. Tapping a row starts ScheduleDetailActivity for a result with
 * request code 1002 and passes it the entry. The context given to the constructor must be an
 * Activity, because the click handler casts it.
 */
package cn.drateria.edao.doctor.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.drateria.edao.doctor.R;
import cn.drateria.edao.doctor.activity.ScheduleDetailActivity;
import cn.drateria.edao.doctor.model.PatientManagerModel;
import cn.drateria.edao.doctor.model.ScheduleModel;

import com.android.volley.ext.tools.BitmapTools;
import com.nigel.library.util.DateFormatUtil;

import java.text.ParseException;
import java.util.List;

public class ScheduleAdapter extends BaseAdapter {

    private BitmapTools bitmapTools;
    private List<ScheduleModel> list;
    private Context context;

    public ScheduleAdapter(Context context, List<ScheduleModel> list) {
        bitmapTools = new BitmapTools(context);
        this.context = context;
        this.list = list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int i) {
        return list.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup parent) {
        final ViewHolder viewHolder;
        // A recycled view is reused only if it was built for this same position; otherwise a fresh
        // row is inflated and the offered view is discarded.
        if (convertView == null || ((ViewHolder) convertView.getTag()).pos != i) {
            viewHolder = new ViewHolder();
            viewHolder.pos = i;
            convertView = View.inflate(context, R.layout.schedule_item, null);
            viewHolder.scrollView = (LinearLayout) convertView.findViewById(R.id.schedule_scroll);
            viewHolder.time = (TextView) convertView.findViewById(R.id.schedule_time);
            viewHolder.title = (TextView) convertView.findViewById(R.id.schedule_title);
            viewHolder.scrollParent = convertView.findViewById(R.id.schedule_scroll_parent);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        ScheduleModel model = list.get(i);
        try {
            // The work time must be in the form yyyy-MM-dd HH:mm:ss; a value ending in 14:05:00
            // shows as 14:05. If parsing fails the error is only logged and the time view keeps
            // its previous text.
            viewHolder.time.setText(DateFormatUtil.formatDateToString(DateFormatUtil.parseStringToDate(model.getWorkTime(), "yyyy-MM-dd HH:mm:ss"), "HH:mm"));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        viewHolder.title.setText(model.getTitle());
        final List<PatientManagerModel> patientModel = model.getUsers();
        if (patientModel != null && patientModel.size() > 0) {
            viewHolder.scrollParent.setVisibility(View.VISIBLE);
            // Old portraits are cleared before adding new ones, so a reused row does not build up
            // duplicates.
            viewHolder.scrollView.removeAllViews();
            for (int j = 0; j < patientModel.size(); j++) {
                View v = View.inflate(context, R.layout.schedule_image, null);
                ImageView imageView = (ImageView) v.findViewById(R.id.images);
                bitmapTools.display(imageView, "http://files.example/" + (patientModel.get(j).getPortrait()), R.mipmap.img_default_avata);
                viewHolder.scrollView.addView(v);
            }
        } else {
            viewHolder.scrollParent.setVisibility(View.GONE);
        }

        // This equals i, because a holder is reused only when its position matches.
        final int pos = viewHolder.pos;
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ScheduleModel model = list.get(pos);
                Intent intent = new Intent(context, ScheduleDetailActivity.class);
                // The entry is looked up again at click time and passed as an extra, and the
                // context is cast to Activity to start the screen for a result.
                intent.putExtra("model", model);
                ((Activity) context).startActivityForResult(intent, 1002);
            }
        });

        return convertView;
    }

    class ViewHolder {
        private LinearLayout scrollView;
        private TextView time;
        private TextView title;
        private View scrollParent;
        private int pos;
    }
}
