/*
 * Fills grid cells of item_main_work from maps, using a view holder so that recycled cells skip
 * the view lookups.
 */
package cn.drateria.edao.doctor.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.drateria.edao.doctor.R;

import java.util.HashMap;
import java.util.List;

/**
 * Grid cells of an icon over a title. Each item map holds "image" (a drawable id) and "title".
 */
public class MainWorkAdapter extends BaseAdapter {
    private Context context;
    private List<HashMap<String, Object>> list;

    public MainWorkAdapter(Context context, List<HashMap<String, Object>> list) {
        this.context = context;
        this.list = list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public HashMap<String, Object> getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.item_main_work, null);
            holder = new ViewHolder();
            holder.image = (ImageView) convertView.findViewById(R.id.main_work_item_image);
            holder.title = (TextView) convertView.findViewById(R.id.main_work_item_title);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        HashMap<String, Object> item = getItem(position);
        // The value under "image" is unboxed from Integer. A missing key throws
        // NullPointerException, and a value of any other type throws ClassCastException.
        holder.image.setImageResource((Integer) item.get("image"));
        // The value under "title" must be a String or null; any other type fails this cast.
        holder.title.setText((String) item.get("title"));
        return convertView;
    }

    class ViewHolder {
        ImageView image;
        TextView title;
    }
}
