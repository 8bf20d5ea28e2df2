/*
 * Shows a patient list mixed with section headers: String entries render as letter headers and
 * PatientManagerModel entries as patient rows with name and avatar. getItemViewType separates the
 * two and isEnabled disables the headers. A tap on a patient row passes that patient, together
 * with the type value from the constructor, to the ClickCallback set through setClickBack. The
 * SectionIndexer methods map between header positions and the character code of each header's
 * first letter.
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

public class MyPatientAdapter extends BaseAdapter implements
		SectionIndexer {

	private LayoutInflater inflater;
	private List<Object> list;
	private ClickCallback clickBack;
	private BitmapTools bitmapTools;
	private Context context;
	/**
	 * Not used for display; only handed back unchanged to the click callback.
	 */
	private int type;
	/**
	 * View type ids returned by getItemViewType; they must stay below getViewTypeCount(), which is
	 * 2.
	 */
	private final int StringType = 0;
	private final int ModelType = 1;

	public MyPatientAdapter(List<Object> list, Context context, int type) {
		super();
		this.type = type;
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
	public int getItemViewType(int position) {
		Object object = list.get(position);
		if (object instanceof String) {
			return StringType;
		}
		return ModelType;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		int convertType = getItemViewType(position);
		ViewHolder viewHolder;
		// A view is reused only if its holder was built for this exact position, so a header view
		// is never rebound as a patient row; every other case inflates a new view of the matching
		// layout.
		if (convertView == null
				|| ((ViewHolder) convertView.getTag()).pos != position) {
			viewHolder = new ViewHolder();
			if (convertType == StringType) {
				convertView = inflater.inflate(R.layout.item_mypatient_title,
						null);
				viewHolder.tvLetter = (TextView) convertView
						.findViewById(R.id.text);
			} else if (convertType == ModelType) {
				convertView = inflater.inflate(R.layout.item_mypatient, null);
				viewHolder.name = (TextView) convertView
						.findViewById(R.id.patient_name);
				viewHolder.old = (TextView) convertView
						.findViewById(R.id.patient_old);
				viewHolder.icon = (ImageView) convertView
						.findViewById(R.id.patient_icon);
				viewHolder.msg = (TextView) convertView
						.findViewById(R.id.patient_msg);
			}
			viewHolder.pos = position;
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// Any non-String entry is cast to PatientManagerModel, so the list must hold only these
		// two types.
		Object object = list.get(position);
		// Headers show the whole string; patient rows set only the name and avatar and leave the
		// old and msg views as inflated.
		if (object instanceof String) {
			viewHolder.tvLetter.setText((String) object);
		} else {
			PatientManagerModel patientManagerModel = (PatientManagerModel) object;
			viewHolder.name.setText(patientManagerModel.getShowName());
			String path = "http://files.example/"
					+ patientManagerModel.getPortrait();
			bitmapTools.display(viewHolder.icon, path,
					R.mipmap.img_default_avata);
		}
		final ViewHolder holder = viewHolder;
		// A new listener is set on each bind. It reads the entry at holder.pos when clicked and
		// ignores headers, and clickBack must be set before a patient row is tapped.
		convertView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Object object = list.get(holder.pos);
				if (object instanceof PatientManagerModel) {
					PatientManagerModel patientManagerModel = (PatientManagerModel) object;
					clickBack.callback(patientManagerModel, type);
				}
			}
		});
		return convertView;
	}

	public void setClickBack(ClickCallback clickBack) {
		this.clickBack = clickBack;
	}

	@Override
	public boolean isEnabled(int position) {
		// Headers cannot be selected; patient rows keep BaseAdapter's default.
		Object object = list.get(position);
		if (object instanceof String) {
			return false;
		} else {
			return super.isEnabled(position);
		}
	}

	class ViewHolder {
		TextView tvLetter;
		TextView name;
		TextView old;
		ImageView icon;
		TextView msg;
		int pos;
	}

	public interface ClickCallback {
		void callback(PatientManagerModel patientManagerModel, int type);
	}

	@Override
	public Object[] getSections() {
		// An empty section array is returned; the two methods below work on character codes
		// instead.
		return new Object[0];
	}

	@Override
	public int getPositionForSection(int sectionIndex) {
		LogUtil.error("getPositionForSection:"+sectionIndex);
		for (int i = 0; i < list.size(); i++) {
			Object object = list.get(i);
			if (object instanceof String) {
				LogUtil.error(i+"  ((String) object).charAt(0):"+((String) object).charAt(0));
				if (((String) object).charAt(0) == sectionIndex){
					return i;
				}
			}
		}
		return -1;
	}

	@Override
	public int getSectionForPosition(int position) {
		LogUtil.error("getSectionForPosition:"+position);
		Object object = list.get(position);
		if (object instanceof String) {
			return String.valueOf(object).charAt(0);
		}
		return 0;
	}
}
