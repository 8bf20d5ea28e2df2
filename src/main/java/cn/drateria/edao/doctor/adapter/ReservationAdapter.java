/*
 * Lists a day's reservations, each row showing the patient's portrait, nickname and a label for
 * the reserved moment.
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
import cn.drateria.edao.doctor.model.ReservtionDayModel;

import com.android.volley.ext.tools.BitmapTools;

import java.util.List;

public class ReservationAdapter extends BaseAdapter {

    private List<ReservtionDayModel> patientModels;
    private LayoutInflater inflater;
    private BitmapTools bitmapTools;

    public ReservationAdapter(Context context, List<ReservtionDayModel> patientModels) {
        this.patientModels = patientModels;
        inflater = LayoutInflater.from(context);
        // Each adapter creates its own BitmapTools from the given context.
        bitmapTools = new BitmapTools(context);
    }

    @Override
    public int getCount() {
        return patientModels.size();
    }

    @Override
    public Object getItem(int i) {
        return patientModels.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            // Rows are inflated without a parent, and the holder stored in the tag lets recycled
            // rows skip the lookups.
            convertView = inflater.inflate(R.layout.reservation_item, null);
            viewHolder.icon = (ImageView) convertView.findViewById(R.id.reservationicon_icon);
            viewHolder.name = (TextView) convertView.findViewById(R.id.reservationicon_name);
            viewHolder.time = (TextView) convertView.findViewById(R.id.reservationicon_time);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        ReservtionDayModel patientModel = patientModels.get(i);
        // The portrait path is appended to the file host prefix, with the default avatar as
        // placeholder.
        bitmapTools.display(viewHolder.icon, "http://files.example/" + patientModel.getPortrait(), R.mipmap.img_default_avata);
        viewHolder.name.setText(patientModel.getNickname());
        String comment = "";
        // Moment codes 1, 2 and 3 map to three fixed labels; any other code shows an empty label.
        switch (patientModel.getMoment()) {
            case 1:
                comment = "上午";
                break;
            case 2:
                comment = "下午";
                break;
            case 3:
                comment = "晚间";
                break;
        }
        viewHolder.time.setText(comment);
        return convertView;
    }

    private class ViewHolder {
        ImageView icon;
        TextView name;
        TextView time;
    }

}
