/*
 * Turns a mixed list into single-line rows of the shared item_select_text layout, so one picker
 * can show either departments or plain values such as titles.
 */
package cn.drateria.edao.doctor.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.drateria.edao.doctor.R;
import cn.drateria.edao.doctor.model.DepartmentsModel;

import java.util.List;

/**
 * One text row per item: a DepartmentsModel shows its name, a String (e.g. a job title) itself.
 */
public class DepartmentAdapter extends BaseAdapter {
    private Context context;
    private List<Object> list;

    public DepartmentAdapter(Context context, List<Object> list) {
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

    /**
     * Reuses a recycled row when one is given, and inflates a new one only when convertView is
     * null.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.item_select_text, null);
        }
        TextView text = (TextView) convertView.findViewById(R.id.select_text);
        Object item = getItem(position);
        // Only DepartmentsModel gets special handling. Any other item goes through String.valueOf,
        // so the Integer 3 shows as "3" and a null item shows as "null".
        if (item instanceof DepartmentsModel) {
            text.setText(((DepartmentsModel) item).getName());
        } else {
            text.setText(String.valueOf(item));
        }
        return convertView;
    }
}
