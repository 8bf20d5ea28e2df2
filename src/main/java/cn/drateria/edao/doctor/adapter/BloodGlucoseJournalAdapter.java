/*
 * Renders blood glucose records as list rows of two kinds. An entry flagged as a new day becomes a
 * date header. Every other entry becomes a record row showing time, meal tag and reading, coloured
 * by its target level. getItemViewType decides the kind for both inflating and recycling rows, so
 * a row's tag always holds the holder type that matches its layout.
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
import cn.drateria.edao.doctor.model.BloodGlucoseRecordInfo;
import cn.drateria.edao.doctor.model.BloodGlucoseRecordInfo.Target;
import cn.drateria.edao.doctor.util.DateTimeUtil;

import com.nigel.library.util.LogUtil;

import java.util.Date;
import java.util.List;

/**
 * 血糖日志适配器
 *
 */
public class BloodGlucoseJournalAdapter extends BaseAdapter{
	private LayoutInflater layoutInflater;
	private List<BloodGlucoseRecordInfo>list;
	/**
	 * View type ids returned by getItemViewType; they must stay within 0 to getViewTypeCount()-1.
	 */
	private final int  TIME = 0;
	private final int  RECORD = 1;
	private Context context;
	/**
	 * Keeps the caller's list by reference, so callers must call notifyDataSetChanged after
	 * changing it.
	 */
	public BloodGlucoseJournalAdapter(Context context,List<BloodGlucoseRecordInfo>list){
		layoutInflater=LayoutInflater.from(context);
		this.list=list;
		this.context = context;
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
		
		// New-day entries render as a date header, and all others render as record rows.
		return list.get(position).isNewDay() ?TIME:RECORD;
	}

	@Override
	public int getViewTypeCount() {
		
		// Two matches the two type ids. ListView keeps a recycle pool per type, so convertView
		// always comes from the same kind of row.
		return 2;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TimeViewHodler timeViewHodler=null;
		RecordViewHodler recordViewHodler=null;
		int type=getItemViewType(position);
		LogUtil.error("第一条"+type);
		// Each holder is built once when its layout is inflated and stored as the tag, so recycled
		// rows skip findViewById.
		if(convertView==null){
			switch(type){
			case TIME:
				convertView=layoutInflater.inflate(R.layout.item_time, null);
				timeViewHodler=new TimeViewHodler();
				timeViewHodler.date=(TextView)convertView.findViewById(R.id.date);
				convertView.setTag(timeViewHodler);
				break;
				 case RECORD:
					 convertView=layoutInflater.inflate(R.layout.blood_glucose_journal_item, null);
					 recordViewHodler=new RecordViewHodler();
					 recordViewHodler.time=(TextView)convertView.findViewById(R.id.time);
					 recordViewHodler.record=(TextView)convertView.findViewById(R.id.record);
					 recordViewHodler.target=(ImageView)convertView.findViewById(R.id.target);
					 recordViewHodler.cook_tag=(TextView)convertView.findViewById(R.id.cook_tag);
					 convertView.setTag(recordViewHodler);
					 break;
			}
		}
		else{
			// The cast matches because the list only hands back a recycled view of the same type.
			switch(type){
			case TIME:
				timeViewHodler=(TimeViewHodler)convertView.getTag();
				break;
			case RECORD:
				recordViewHodler=(RecordViewHodler)convertView.getTag();
				break;
			}
		}
		switch(type){
		case TIME:
			LogUtil.error("BloodGlucoseJournalAdapter",list.get(position).getDate()+"");
			// The header text is the entry's date formatted with its weekday by DateTimeUtil.
			String date=DateTimeUtil.getCurrentDateandWeek(list.get(position).getDate());
			timeViewHodler.date.setText(date);
			break;
		case RECORD:
			Date recodeDate = list.get(position).getDate();
			recordViewHodler.cook_tag.setText(list.get(position).getEatTime());
			recordViewHodler.time.setText(DateTimeUtil.getCurrentTime(recodeDate));
			recordViewHodler.record.setText(list.get(position).getBloodSugar());
			Target target= list.get(position).getTarget();
			// Each branch sets both text colour and icon visibility, because a recycled row may
			// still carry the previous row's styling. HIGH shows the high colour with the up icon,
			// LOW shows the low colour with the down icon, and NOMEL uses the neutral colour with
			// the icon hidden.
			if(target==Target.HIGH){
				recordViewHodler.record.setTextColor(context.getResources().getColor(R.color.blood_high));
				recordViewHodler.target.setVisibility(View.VISIBLE);
				recordViewHodler.target.setImageResource(R.mipmap.ic_bloodup);
			}
			else if(target==Target.LOW){
				recordViewHodler.record.setTextColor(context.getResources().getColor(R.color.blood_low));
				recordViewHodler.target.setVisibility(View.VISIBLE);
				recordViewHodler.target.setImageResource(R.mipmap.ic_blooddown);
			}
			else if(target==Target.NOMEL){
				recordViewHodler.record.setTextColor(context.getResources().getColor(R.color.viewfinder_frame));
				recordViewHodler.target.setVisibility(View.GONE);
			}
			break;
		}
		return convertView;
	}
	/**
	 * View holders that cache the looked-up child views for each row kind.
	 */
	private class TimeViewHodler{
		TextView date;
	}
	private class RecordViewHodler{
		TextView time;
		TextView record;
		ImageView target;
		TextView cook_tag;
	}
}
