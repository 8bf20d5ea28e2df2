/*
 * Binds a list whose items are either String header rows or PatientManagerModel patient rows, and
 * lets the user tick patient rows on and off. Tick state lives in one boolean array indexed by
 * list position. The array is sized when the adapter is built and recreated, all false, on every
 * notifyDataSetChanged. Callers read it through getIsCheck. Header rows are disabled and also act
 * as section markers: a header's section number is the character code of its first letter.
 */
package cn.drateria.edao.doctor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import cn.drateria.edao.doctor.R;
import cn.drateria.edao.doctor.model.PatientManagerModel;

import com.android.volley.ext.tools.BitmapTools;
import com.nigel.library.util.LogUtil;

import java.util.List;

public class PatientGroupMsgAdapter extends BaseAdapter implements SectionIndexer {
    private LayoutInflater inflater;
    private List<Object> list;
    private Context context;
    private BitmapTools bitmapTools;
    /**
     * One flag per list position, header positions included, so isCheck[i] belongs to list.get(i)
     * and the length must equal list.size().
     */
    private boolean[] isCheck;

    public PatientGroupMsgAdapter(List<Object> list, Context context) {
        this.inflater = LayoutInflater.from(context);
        this.list = list;
        this.context = context;
        this.bitmapTools = new BitmapTools(context);
        isCheck = new boolean[list.size()];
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
    public View getView(final int position, View v, ViewGroup parent) {
        final Object object = list.get(position);
        LogUtil.error("object:" + object.toString());
        ViewHolder holder;
        // A recycled row is reused only if its holder was built for this exact position; otherwise
        // a new row is inflated, because header and patient rows use different layouts and fill
        // different holder fields.
        if (v != null && ((ViewHolder) v.getTag()).pos == position) {
            holder = (ViewHolder) v.getTag();
        } else {
            holder = new ViewHolder();
            if (object instanceof String) {
                v = inflater.inflate(R.layout.item_mypatient_title, null);
                holder.tvLetter = (TextView) v.findViewById(R.id.text);
            } else {
                v = inflater.inflate(R.layout.item_mypatient, null);
                holder.name = (TextView) v.findViewById(R.id.patient_name);
                holder.old = (TextView) v.findViewById(R.id.patient_old);
                holder.icon = (ImageView) v.findViewById(R.id.patient_icon);
                holder.msg = (TextView) v.findViewById(R.id.patient_msg);
                holder.checkBox = (ImageView) v.findViewById(R.id.check);
                holder.patient_detail = v.findViewById(R.id.patient_detail);
            }
            holder.pos = position;
            v.setTag(holder);
        }

        if (object instanceof String) {
            holder.tvLetter.setText((String) object);
        } else {
            final PatientManagerModel patientModel = (PatientManagerModel) object;
            holder.name.setText(patientModel.getShowName());
            bitmapTools.display(holder.icon, "http://oss.example/" + patientModel.getPortrait(), R.mipmap.img_default_avata);
            LogUtil.error("patientModel:" + patientModel.getShowName());
            // The icon is reapplied from isCheck on every bind, so a row that is built again still
            // shows its saved tick.
            if (isCheck[position]) {
                holder.checkBox.setImageResource(R.drawable.multi_choice_select_true);
            } else {
                holder.checkBox.setImageResource(R.drawable.multi_choice_select_false);
            }
            holder.checkBox.setVisibility(View.VISIBLE);
        }
        final ViewHolder finalHolder = holder;
        // A click flips the flag at holder.pos and swaps the icon to match; any exception thrown
        // while doing this is logged and not rethrown.
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (isCheck[finalHolder.pos]) {
                        finalHolder.checkBox.setImageResource(R.drawable.multi_choice_select_false);
                        isCheck[finalHolder.pos] = false;
                    } else {
                        finalHolder.checkBox.setImageResource(R.drawable.multi_choice_select_true);
                        isCheck[finalHolder.pos] = true;
                    }
                } catch (Exception e) {
                    LogUtil.error(e.getMessage());
                }
            }
        });


        return v;
    }

    @Override
    public boolean isEnabled(int position) {
        // Header rows report disabled so the list does not treat them as selectable items.
        Object object = list.get(position);
        if (object instanceof String) {
            return false;
        }
        return super.isEnabled(position);
    }

    public class ViewHolder {
        ImageView icon;
        TextView name;
        TextView old, msg;
        ImageView checkBox;
        View patient_detail;
        int pos;
        TextView tvLetter;
    }

    @Override
    public Object[] getSections() {
        // No section objects are exposed; section lookups rely only on the two methods below.
        return new Object[0];
    }

    @Override
    public int getPositionForSection(int sectionIndex) {
        LogUtil.error("getPositionForSection:" + sectionIndex);
        // Scans headers in list order for the first one whose first character code equals
        // sectionIndex; for a header "B" at index 3, getPositionForSection(66) returns 3.
        for (int i = 0; i < list.size(); i++) {
            Object object = list.get(i);
            if (object instanceof String) {

                LogUtil.error(i+"  ((String) object).charAt(0):" + ((String)object).charAt(0));
                if(((String) object).charAt(0) == sectionIndex){
                    return  i;
                }
            }
        }
        // Returned when no header starts with that character.
        return -1;
    }

    @Override
    public int getSectionForPosition(int position) {
        LogUtil.error("getSectionForPosition:" + position);
        Object object = list.get(position);
        if (object instanceof String) {

            // The char widens to its code, so header "B" gives 66; patient rows give section 0.
            return String.valueOf(object).charAt(0);
        }
        return 0;
    }

    @Override
    public void notifyDataSetChanged() {
        LogUtil.error("list.s:" + list.size());
        // Every data change clears all ticks, even if the list stays the same. The new array is
        // created before super runs, so the rebind reads flags sized to the current list.
        isCheck = new boolean[list.size()];
        super.notifyDataSetChanged();
    }

    /**
     * Returns the adapter's own array; a reference taken before notifyDataSetChanged stops
     * tracking later toggles.
     */
    public boolean[] getIsCheck() {
        return isCheck;
    }
}
