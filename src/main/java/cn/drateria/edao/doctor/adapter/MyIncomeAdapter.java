/*
 * Lists income orders, one row each, with creation time, patient name, fee and a coloured status
 * label. Callers fill it through setData, which appends and refreshes, while resetData empties the
 * list without refreshing. Rows in the refund-requested state wire their status area to the
 * RefundCallback registered through setCallback, passing the order and its position. Every other
 * state clears that listener.
 */
package cn.drateria.edao.doctor.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.drateria.edao.doctor.R;
import cn.drateria.edao.doctor.model.OrderinfoModel;

import com.nigel.library.constants.OrderState;
import com.nigel.library.util.Arith;

import java.util.ArrayList;
import java.util.List;

public class MyIncomeAdapter extends BaseAdapter {

    private LayoutInflater inflater;

    /**
     * Owned by the adapter; setData appends to it rather than replacing it.
     */
    private List<OrderinfoModel> list = new ArrayList<>();

    public MyIncomeAdapter(Context context) {
        super();
        inflater = LayoutInflater.from(context);
    }

    /**
     * Appends, so passing the same page twice shows it twice; call resetData first to replace the
     * contents.
     */
    public void setData(List<OrderinfoModel> newList) {
        list.addAll(newList);
        notifyDataSetChanged();
    }

    /**
     * The list view sees the clear only at the next setData call or another notifyDataSetChanged.
     */
    public void resetData() {
        list.clear();
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public OrderinfoModel getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean isEnabled(int position) {
        // All rows are disabled for list selection; the only interaction is the status click
        // listener set in getView.
        return false;
    }

    @Override
    public View getView(final int pos, View convertView, ViewGroup parent) {
        Viewholder viewholder = null;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_my_income, null);
            viewholder = new Viewholder(convertView);
            convertView.setTag(viewholder);
        } else {
            viewholder = (Viewholder) convertView.getTag();
        }
        final OrderinfoModel orderinfoModel = getItem(pos);
        viewholder.time.setText(orderinfoModel.getCreate_time());
        String name = orderinfoModel.getPatientName();
        // Null or empty patient names fall back to a fixed anonymous label.
        if (null == name || name.equals("")) {
            name = "匿名用户";
        }
        viewholder.patient.setText(name);
        // cash_fee is divided by 100 with Arith.div, given 2 as its third argument, so a cash_fee
        // of 2550 becomes 25.5 before the unit is appended.
        viewholder.cost.setText(Arith.div(orderinfoModel.getCash_fee(), 100, 2) + "元");

        // a recycled row may still carry the refund listener of another order
        viewholder.statusClick.setOnClickListener(null);
        // The status code is tested against the OrderState codes in order and the first matching
        // branch wins; any unrecognised code falls through to the pending-settlement label.
        int status = orderinfoModel.getStatus();
        if (status == OrderState.SETTLT_ORDER.getCode()) {
            viewholder.status.setText("已结算");
            // Every branch except the refund-request one clears the background, since a recycled
            // row may still carry the red border set there.
            viewholder.status.setBackgroundResource(0);
            viewholder.status.setTextColor(Color.parseColor("#FA736E"));
        } else if (status == OrderState.DOCTOR_REFUND.getCode() || status == OrderState.MANAGER_REFUND.getCode()) {
            viewholder.status.setText("已退款");
            viewholder.status.setBackgroundResource(0);
            viewholder.status.setTextColor(Color.parseColor("#7ED321"));
        } else if (status == OrderState.ASK_REFUND.getCode() || status == OrderState.MANAGER_REFUND.getCode()) {
            viewholder.status.setText("退款处理");
            viewholder.status.setTextColor(Color.parseColor("#FA736E"));
            viewholder.status.setBackgroundResource(R.drawable.red_border_angle);
            viewholder.statusClick.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The order and pos are captured when the row is bound, so the callback gets
                    // this row's order; refundCallback must be set before the click, or this
                    // throws NullPointerException.
                    refundCallback.refund(orderinfoModel, pos);
                }
            });

        } else {
            viewholder.status.setText("待结算");
            viewholder.status.setBackgroundResource(0);
            viewholder.status.setTextColor(Color.parseColor("#F5A623"));
        }

        return convertView;
    }

    /**
     * Looks up the row's five child views once at inflation; statusClick is the view that takes
     * the refund click.
     */
    class Viewholder {
        TextView time;
        TextView patient;
        TextView cost;
        TextView status;
        View statusClick;

        public Viewholder(View init) {
            time = (TextView) init.findViewById(R.id.time);
            patient = (TextView) init.findViewById(R.id.patient);
            cost = (TextView) init.findViewById(R.id.cost);

            status = (TextView) init.findViewById(R.id.status);
            statusClick = init.findViewById(R.id.statusClick);
        }
    }


    /**
     * Null until setCallback is called.
     */
    private RefundCallback refundCallback;

    public void setCallback(RefundCallback calltack) {
        refundCallback = calltack;

    }

    public interface RefundCallback {
        public void refund(OrderinfoModel orderinfoModel, int pos);
    }
}
