/*
 * Shows a letter-indexed patient list with checkboxes and collects the patients the user picks.
 * The list mixes String entries, drawn as letter headers, with PatientManagerModel entries, drawn
 * as checkable rows. Tapping a patient row toggles its checkbox and adds or removes the patient in
 * a selection list that getSelectModel exposes. The SectionIndexer methods use a header's first
 * character code as its section number, so a fast-scroll index can jump from a letter to its
 * header.
 */
package cn.drateria.edao.doctor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import cn.drateria.edao.doctor.R;
import cn.drateria.edao.doctor.model.PatientManagerModel;

import com.android.volley.ext.tools.BitmapTools;
import com.nigel.library.util.LogUtil;

import java.util.ArrayList;
import java.util.List;

public class ChoosePatientAdapter extends BaseAdapter implements SectionIndexer  {
    private List<Object> list;
    private Context context;
    private LayoutInflater inflater;
    private BitmapTools bitmapTools;
    /**
     * Selected patients; contains and remove rely on PatientManagerModel equality, and
     * getSelectModel hands this same list to callers.
     */
    private ArrayList<PatientManagerModel> selectModel = new ArrayList<>();

    public ChoosePatientAdapter(List<Object> list, Context context) {
        this.inflater = LayoutInflater.from(context);
        this.list = list;
        this.context = context;
        bitmapTools = new BitmapTools(context);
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

        Object object = list.get(position);
        ViewHolder viewHolder = null;

        if (convertView != null) {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // A recycled view is reused only when it was built for this same position; otherwise a
        // header or patient layout is inflated according to the entry's type.
        if (convertView == null || viewHolder.pos != position) {
            viewHolder = new ViewHolder();

            if (object instanceof String) {
                convertView = inflater.inflate(R.layout.item_mypatient_title, null);
                viewHolder.tvLetter = (TextView) convertView.findViewById(R.id.text);
            } else {
                convertView = inflater.inflate(R.layout.item_choose_patient, null);
                viewHolder.name = (TextView) convertView.findViewById(R.id.patient_name);
                viewHolder.old = (TextView) convertView.findViewById(R.id.patient_old);
                viewHolder.icon = (ImageView) convertView.findViewById(R.id.patient_icon);
                viewHolder.msg = (TextView) convertView.findViewById(R.id.patient_msg);
                viewHolder.checkBox = (CheckBox)convertView.findViewById(R.id.patient_checkbox);
            }

            viewHolder.pos = position;
            convertView.setTag(viewHolder);
        }


        if (object instanceof String) {
            viewHolder.tvLetter.setText((String)object);
        } else {
            final PatientManagerModel patientModel = (PatientManagerModel) object;
            final ViewHolder holder = viewHolder;

            // The checkbox state is recomputed from the selection list on every bind rather than
            // kept in the view.
            if(selectModel.contains(patientModel)){
                viewHolder.checkBox.setChecked(true);
            }else {
                viewHolder.checkBox.setChecked(false);
            }

            viewHolder.name.setText(patientModel.getShowName());

            // The portrait key is appended to a fixed media base address, with the default avatar
            // as placeholder.
            bitmapTools.display(viewHolder.icon, "http://media-bucket.example/" + patientModel.getPortrait(), R.mipmap.img_default_avata);
            // Checkbox and selection list change together: checking adds the patient only if
            // absent, unchecking removes it only if present, so the list never holds duplicates.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (!holder.checkBox.isChecked()) {
                        if(!selectModel.contains(patientModel)) {
                            selectModel.add(patientModel);
                            holder.checkBox.setChecked(true);
                        }
                    }else {
                        if(selectModel.contains(patientModel)) {
                            holder.checkBox.setChecked(false);
                            selectModel.remove(patientModel);
                        }
                    }
                }
            });
        }

        return convertView;
    }

    public  ArrayList<PatientManagerModel> getSelectModel(){

        return selectModel;
    }



    @Override
    public Object[] getSections() {
        return new Object[0];
    }

    /**
     * Scans for the first header whose first character code equals i, so 66 ('B') returns the
     * index of header "B"; -1 when no header matches, and every header must be non-empty because
     * charAt(0) is read.
     */
    @Override
    public int getPositionForSection(int i) {
        LogUtil.error("getPositionForSection:" + i);

        // the section index is the title letter's char code
        for (int j = 0; j < list.size(); j++) {
            Object object = list.get(j);
            if (object instanceof String) {
                LogUtil.error(j+"  ((String) object).charAt(0):" + ((String) object).charAt(0));
                if (((String) object).charAt(0) == i) {
                    return j;
                }
            }
        }

        return -1;
    }

    /**
     * A header position yields its first character code, the inverse of getPositionForSection;
     * patient rows yield 0.
     */
    @Override
    public int getSectionForPosition(int i) {
        LogUtil.error("getSectionForPosition:" + i);
        Object object = list.get(i);
        if (object instanceof String) {
            return String.valueOf(object).charAt(0);
        } else {
            return 0;
        }
    }

    class ViewHolder {
        TextView tvLetter;
        ImageView icon;
        TextView name;
        TextView old;
        TextView msg;
        CheckBox checkBox;
        int pos;
    }
}
