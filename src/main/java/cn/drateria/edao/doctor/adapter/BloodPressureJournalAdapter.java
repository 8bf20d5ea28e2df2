/*
 * Renders blood pressure records in the same two-kind layout as the glucose journal. Entries
 * flagged as a new day show a date header. Other entries show the measuring time, a
 * systolic/diastolic reading and the heart rate. Pressure and heart rate each carry their own
 * target, reusing the glucose Target enum, and each is coloured and given an icon on its own. The
 * row kind from getItemViewType drives both inflating and recycling, and the matching holder is
 * kept in the view's tag.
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
import cn.drateria.edao.doctor.model.BloodGlucoseRecordInfo.Target;
import cn.drateria.edao.doctor.model.BloodPressureInfo;
import cn.drateria.edao.doctor.util.DateTimeUtil;

import com.nigel.library.util.LogUtil;

import java.util.Date;
import java.util.List;

public class BloodPressureJournalAdapter extends BaseAdapter{
	private LayoutInflater layoutInflater;
	private List<BloodPressureInfo>list;
	private Context context;
	private final int  TIME = 0;
	private final int  RECORD = 1;
	/**
	 * The parameters come in the order (list, context), which differs from the glucose adapter's
	 * constructor. The list is kept by reference.
	 */
	public BloodPressureJournalAdapter(List<BloodPressureInfo> list,Context context){
		layoutInflater = LayoutInflater.from(context);
		this.context = context;
		this.list=list;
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
		
		return 0;
	}

	@Override
	public int getItemViewType(int position) {
		// New-day entries become date headers, and all others become measurement rows.
		return list.get(position).isNewDay() ? TIME : RECORD;
	}

	@Override
	public int getViewTypeCount() {
		// Must equal the number of distinct ids from getItemViewType, because ListView recycles
		// rows per type.
		return 2;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TimeViewHolder timeViewHolder=null;
		RecordViewHolder recordViewHolder=null;
		int type = getItemViewType(position);
		// Holders are created once per inflated layout and stored as the tag, so recycled rows
		// reuse their cached views.
		if(convertView==null){
			switch(type){
			case TIME:
				convertView = layoutInflater.inflate(R.layout.item_time, null);
				timeViewHolder = new TimeViewHolder();
				timeViewHolder.date=(TextView)convertView.findViewById(R.id.date);
				convertView.setTag(timeViewHolder);
				break;
			case RECORD:
				convertView = layoutInflater.inflate(R.layout.blood_pressure_journal_item, null);
				recordViewHolder = new RecordViewHolder();
				recordViewHolder.time=(TextView)convertView.findViewById(R.id.time);
				recordViewHolder.bloodRressure=(TextView)convertView.findViewById(R.id.pressure_record);
				recordViewHolder.heartRate=(TextView)convertView.findViewById(R.id.heart_rate);
				LogUtil.error("heartRate", recordViewHolder.heartRate+"");
				recordViewHolder.pressureIcon=(ImageView)convertView.findViewById(R.id.blood_icon);
				recordViewHolder.heartIcon=(ImageView)convertView.findViewById(R.id.heart_icon);
				convertView.setTag(recordViewHolder);
				break;
			}
		}else{
			// The recycled view is of the same type, so its tag holds the matching holder.
			switch(type){
			case TIME:
				timeViewHolder = (TimeViewHolder)convertView.getTag();
				break;
			case RECORD:
				recordViewHolder = (RecordViewHolder)convertView.getTag();
				break;
			}
		}
		switch(type){
		case TIME:
			// The header shows the entry's time formatted as a date with its weekday.
			timeViewHolder.date.setText(DateTimeUtil.getCurrentDateandWeek(list.get(position).getTime()));
			break;
		case RECORD:
			// The two readings are judged separately, so a row can show, for example, high
			// pressure with a normal heart rate.
			Target pressuretarget = list.get(position).getPressureTarget();//获取血压状态
			Target hearttarget = list.get(position).getHeartRateTarget();//获取心率状态
			// Builds the reading as systolic, a slash and diastolic; 120 and 80 display as
			// "120/80".
			recordViewHolder.bloodRressure.setText(list.get(position).getSystolicBloodPressure()+"/"+list.get(position).getDastolicPressure());
			// Appending "" turns the value into text, so setText never receives a bare int, which
			// it would read as a string resource id.
			recordViewHolder.heartRate.setText(list.get(position).getHeartRate()+"");
			Date date = list.get(position).getTime();
			recordViewHolder.time.setText(DateTimeUtil.getCurrentTime(date));//血压测量时间
			// Every branch sets both colour and icon image, because recycled rows keep old
			// styling. The icon stays visible and only its image changes between the green, gray
			// and red variants.
			if(pressuretarget==Target.LOW){
				recordViewHolder.bloodRressure.setTextColor(context.getResources().getColor(R.color.blood_low));
				recordViewHolder.pressureIcon.setImageResource(R.mipmap.ic_bloodrecode_green);
			}
			else if(pressuretarget==Target.NOMEL){
				recordViewHolder.bloodRressure.setTextColor(context.getResources().getColor(R.color.viewfinder_frame));
				recordViewHolder.pressureIcon.setImageResource(R.mipmap.ic_bloodrecode_gray);
			}
			else if(pressuretarget==Target.HIGH){
				recordViewHolder.bloodRressure.setTextColor(context.getResources().getColor(R.color.blood_high));
				recordViewHolder.pressureIcon.setImageResource(R.mipmap.ic_bloodrecode_red);
			}
			
			
			
			// The heart rate follows the same low, normal and high scheme, using the green, plain
			// and red heart icons.
			if(hearttarget==Target.LOW){
				recordViewHolder.heartRate.setTextColor(context.getResources().getColor(R.color.blood_low));
				recordViewHolder.heartIcon.setImageResource(R.mipmap.ic_blood_heart_green);
			}
			else if(hearttarget==Target.NOMEL){
				recordViewHolder.heartRate.setTextColor(context.getResources().getColor(R.color.viewfinder_frame));
				recordViewHolder.heartIcon.setImageResource(R.mipmap.ic_blood_heart);
			}
			else if(hearttarget==Target.HIGH){
				recordViewHolder.heartRate.setTextColor(context.getResources().getColor(R.color.blood_high));
				recordViewHolder.heartIcon.setImageResource(R.mipmap.ic_blood_heart_red);
			}
			break;
		}
		return convertView;
	}
	/**
	 * Cached child views for the date header row and the measurement row.
	 */
	private class TimeViewHolder{
		TextView date;
	}
	private class RecordViewHolder{
		TextView time;
		TextView bloodRressure;
		TextView heartRate;
		ImageView pressureIcon;
		ImageView heartIcon;
	}
}
