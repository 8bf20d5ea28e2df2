/*
 * Backs a picker of AreaModel items with rows of the shared item_select_text layout.
 */
package cn.drateria.edao.doctor.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.drateria.edao.doctor.R;
import cn.drateria.edao.doctor.model.AreaModel;

import java.util.List;

/**
 * One text row per area, showing its address.
 */
public class EndemicAreaSpinnerAdapter extends BaseAdapter {
    private Context context;
    private List<AreaModel> list;

    public EndemicAreaSpinnerAdapter(Context context, List<AreaModel> list) {
        this.context = context;
        this.list = list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    /**
     * Returns AreaModel instead of Object, so getView can read the address without a cast.
     */
    @Override
    public AreaModel getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.item_select_text, null);
        }
        TextView text = (TextView) convertView.findViewById(R.id.select_text);
        // Only the address is shown. Callers that need the uuid take it from getItem at the
        // selected position.
        text.setText(getItem(position).getAddress());
        return convertView;
    }
}
