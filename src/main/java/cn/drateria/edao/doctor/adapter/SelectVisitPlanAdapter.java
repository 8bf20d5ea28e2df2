/*
 * Shows visit-plan items as rows, each with a check box, its content text and a task date, and
 * keeps the checked items in a separate selection list. getView binds each row from the shared
 * list and updates the selection through the check box listener. It also lets the user pick a new
 * date through a date dialog. A date picked for a checked row is written back into that row's
 * model, while an unchecked row only changes its displayed text. Callers read the result through
 * getSelectModel.
 */
package cn.drateria.edao.doctor.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import cn.drateria.edao.doctor.R;
import cn.drateria.edao.doctor.model.VisitPlanModel;

import com.nigel.library.util.DateFormatUtil;
import com.nigel.library.widget.dialog.DateDialog;

import java.text.ParseException;
import java.util.ArrayList;

public class SelectVisitPlanAdapter extends BaseAdapter {


    private Context context;
    private ArrayList<VisitPlanModel> list;

    /**
     * Checked items, kept free of duplicates by the listener. Membership is tested with contains,
     * so it follows VisitPlanModel's equality.
     */
    private ArrayList<VisitPlanModel> selectModel = new ArrayList<>();
    private LayoutInflater inflater;

    public SelectVisitPlanAdapter(Context context, ArrayList<VisitPlanModel> list) {
        this.context = context;
        this.list = list;
        inflater = LayoutInflater.from(context);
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
    public View getView(final int position, View convertView, ViewGroup parent) {

        final ViewHolder viewHolder;
        // A recycled view is reused only if it was built for this same position, and any other row
        // gets a freshly inflated view. So the holder's pos always matches the row it shows.
        if (convertView != null && ((ViewHolder) convertView.getTag()).pos == position) {
            viewHolder = (ViewHolder) convertView.getTag();
        } else {
            viewHolder = new ViewHolder();
            convertView = inflater.inflate(R.layout.view_visitplan_item, null);
            viewHolder.checkBox = (CheckBox) convertView.findViewById(R.id.visitplan_checkbox);
            viewHolder.content = (TextView) convertView.findViewById(R.id.visitplan_content);
            viewHolder.time = (TextView) convertView.findViewById(R.id.visitplan_time);
            viewHolder.pos = position;
            convertView.setTag(viewHolder);
        }

        final VisitPlanModel model = list.get(position);

        // The box is set before the new listener is attached. The change therefore runs any
        // listener left from the earlier binding of this row, which refers to the same position.
        if (selectModel.contains(model)) {
            viewHolder.checkBox.setChecked(true);
        } else {
            viewHolder.checkBox.setChecked(false);
        }

        viewHolder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if (isChecked) {
                    if (!selectModel.contains(model)) {
                        selectModel.add(model);
                    }
                } else {
                    if (selectModel.contains(model)) {
                        selectModel.remove(model);
                    }
                }

            }
        });
        viewHolder.content.setText(model.getContent());

        try {
            // A stored task time is parsed with the yyyy-MM-dd pattern and shown as month and day,
            // and an empty one shows the default string resource. If parsing fails the text is
            // left as it was, which on a reused view is the earlier value.
            if (!TextUtils.isEmpty(model.getTaskTime())) {
                viewHolder.time.setText(
                        DateFormatUtil.formatDateToString(DateFormatUtil.parseStringToDate(
                                model.getTaskTime(), "yyyy-MM-dd"), "MM月dd日"));
            } else {
                viewHolder.time.setText(context.getResources().getString(R.string.suifang_time));
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }

        viewHolder.time.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DateDialog dateDialog = new DateDialog(context);
                dateDialog.setCallback(new DateDialog.SelectTimeCallback() {
                    @Override
                    public void select(String s, String detail) {
                        // The picked string is cut at the first 年 character and only the part
                        // after it is shown. The model's task time is set to the detail string
                        // only while the row is selected, so a date chosen for an unchecked row is
                        // display-only and is replaced on the next bind.
                        viewHolder.time.setText(s.split("年")[1]);
                        if (selectModel.contains(list.get(viewHolder.pos))) {
                            list.get(viewHolder.pos).setTaskTime(detail);
                        }
                    }
                });
                dateDialog.newDateView(0, System.currentTimeMillis());
            }
        });

        return convertView;
    }


    /**
     * Returns the adapter's own list, not a copy, so later check box changes keep updating what
     * the caller holds.
     */
    public ArrayList<VisitPlanModel> getSelectModel() {
        return selectModel;
    }

    class ViewHolder {
        CheckBox checkBox;
        TextView content;
        int pos;
        TextView time;
    }

}
