/*
 * Binds patient records to rows showing an avatar, a name and an age, with a gender icon drawn to
 * the left of the age. getView uses the holder pattern: it inflates a row and caches its views in
 * the tag only when no recycled view is passed in. A reused row takes the cached views from its
 * tag and is then filled from the model at that position.
 */
package cn.drateria.edao.doctor.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.drateria.edao.doctor.R;
import cn.drateria.edao.doctor.model.PatientModel;

import com.android.volley.ext.tools.BitmapTools;

import java.util.List;

public class UserMsgAdapter extends BaseAdapter {
    private Context context;

    private List<PatientModel> list;

    public UserMsgAdapter(Context context, List<PatientModel> list){
        this.context = context;
        this.list = list;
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
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if(convertView == null){
            holder = new ViewHolder();
            convertView = View.inflate(context, R.layout.view_patient_msg, null);
            holder.icon = (ImageView) convertView.findViewById(R.id.patient_icon);
            holder.name = (TextView) convertView.findViewById(R.id.patient_name);
            holder.old = (TextView) convertView.findViewById(R.id.patient_old);
            convertView.setTag(holder);
        }else {
            holder = (ViewHolder) convertView.getTag();
        }
        PatientModel model = list.get(position);
        // A new BitmapTools is created for every bound row. The avatar address is the fixed base
        // plus the model's portrait value.
        BitmapTools bitmapTools= new BitmapTools(context);
        bitmapTools.display(holder.icon, "http://avatar-store.example/"+model.getPortrait(), R.mipmap.img_default_avata);
        holder.name.setText(model.getName());
        holder.old.setText(model.getShowAge());
        // Sex 0 gets the female icon and every other value gets the male one. The icon goes in the
        // left slot, and the zeros leave top, right and bottom empty.
        if(model.getSex()==0)
            holder.old.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.ic_female, 0, 0, 0);
        else
            holder.old.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.ic_male, 0, 0, 0);
        return convertView;
    }

    class ViewHolder{
        ImageView icon;
        TextView name;
        TextView old;
    }
}
