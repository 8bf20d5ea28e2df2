/*
 * Binds a list of maps to rows of the height_month_item layout, one row per map, copying the
 * values stored under the keys "data", "date", "nomel" and "month" into four text views of the
 * row.
 */
package cn.drateria.edao.doctor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.drateria.edao.doctor.R;

import com.nigel.library.widget.MethodCode;

import java.util.List;
import java.util.Map;

public class HeightDataAdapter extends BaseAdapter {

	private LayoutInflater layoutInflater;
	private Context context;
	private List<Map> list;

	/**
	 * Overwritten on every getView call, so these fields only point at the views of the row bound
	 * last and hold no per-row state.
	 */
	private TextView myheight,date,nomel,monthAgo;

	public HeightDataAdapter(Context context, List<Map> list) {
		this.layoutInflater = LayoutInflater.from(context);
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
		// Every row reports id 0, so item ids cannot tell rows apart.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Only a null convertView is inflated; a recycled row is rebound in place, and its child
		// views are looked up again below on each call.
		if (convertView == null) {
			convertView = layoutInflater.inflate(R.layout.height_month_item,
					null);
		}
		myheight = (TextView) MethodCode.getAdapterView(convertView,
				R.id.myheight);
		date = (TextView) MethodCode.getAdapterView(convertView, R.id.date);
		nomel = (TextView) MethodCode.getAdapterView(convertView,
				R.id.nomel_heigth);
		monthAgo = (TextView) MethodCode.getAdapterView(convertView,
				R.id.month_ago);

		// Each map value is cast, so an entry of another type fails with ClassCastException, while
		// a missing key gives null, which TextView shows as empty text.
		myheight.setText((CharSequence) list.get(position).get("data"));
		
		date.setText((String) list.get(position).get("date"));
        nomel.setText((CharSequence) list.get(position).get("nomel"));
        monthAgo.setText((CharSequence) list.get(position).get("month"));
		
		return convertView;
	}
}
