/*
 * Shows quick replies and keeps per-row check state in isCheck, an array parallel to the list,
 * with checkedNum as the count of checked rows. The host owns the mode and the long-pressed
 * position through ChoiceModeCallback. The adapter reports through selectNothing whenever the
 * count reaches zero or a row becomes checked. notifyDataSetChanged rebuilds the check array when
 * asked to or when the list size has changed, pre-checking the callback's selected row.
 */
package cn.drateria.edao.doctor.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.drateria.edao.doctor.R;
import cn.drateria.edao.doctor.activity.AddFastReplayActivity;
import cn.drateria.edao.doctor.model.FastReplyModel;

import com.nigel.library.util.ScreenManager;

import java.util.List;

/**
 * Lists the quick replies, with the same multi-choice contract as VisitPlanAdapter: a long press
 * starts multi-choice, where each row shows a check image (state in isCheck, count in checkedNum).
 * A tap in normal mode picks the reply: the activity returns it as "model" with RESULT_OK and
 * closes. A tap in multi-choice mode opens AddFastReplayActivity to revise it ("model", "pos") for
 * result with the request code given to the constructor. setCallback must be called before the
 * first getView.
 */
public class FastAdapter extends BaseAdapter {
    private List<FastReplyModel> list;
    private Context context;
    /**
     * Passed to startActivityForResult so the host's onActivityResult can recognise the return
     * from revising a reply.
     */
    private int reviseRequestCode;
    private ChoiceModeCallback callback;
    /**
     * Indexed by adapter position, so its length has to equal list.size() whenever getView runs.
     */
    private boolean[] isCheck;
    private int checkedNum = 0;
    /**
     * When true, every notifyDataSetChanged resets the checks even if the size is unchanged.
     */
    private boolean createIsCheck = false;

    public FastAdapter(List<FastReplyModel> list, Context context, int reviseRequestCode) {
        this.list = list;
        this.context = context;
        this.reviseRequestCode = reviseRequestCode;
        isCheck = new boolean[list.size()];
    }

    public interface ChoiceModeCallback {
        boolean isMultiChoice();

        void startMultiChoiceMode();

        /** The row checked when the check states are rebuilt (the long-pressed row). */
        int getSelectedPosition();

        void setSelectedPosition(int selectedPosition);

        /** Tells whether no row is checked. */
        void selectNothing(boolean selectNothing);
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public FastReplyModel getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = View.inflate(context, R.layout.view_fastreplay_content, null);
            holder.content = (TextView) convertView.findViewById(R.id.fastreplay_content);
            holder.checkBox = (ImageView) convertView.findViewById(R.id.fastreplay_check);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Updated on each bind, because a recycled row's listeners read pos at click time and must
        // point at the row now shown.
        holder.pos = position;
        holder.content.setText(getItem(position).getContent());

        // Visibility follows the mode at bind time, so a change of mode only shows once the rows
        // are rebound.
        if (callback.isMultiChoice()) {
            holder.checkBox.setVisibility(View.VISIBLE);
            holder.checkBox.setImageResource(isCheck[position] ? R.drawable.multi_choice_select_true
                    : R.drawable.multi_choice_select_false);
        } else {
            holder.checkBox.setVisibility(View.GONE);
        }

        // Toggles one row. For example, unchecking one of two checked rows leaves checkedNum at 1
        // with no callback, and unchecking the last one reaches 0 and calls selectNothing(true).
        // Checking a row always calls selectNothing(false).
        holder.checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isCheck[holder.pos]) {
                    holder.checkBox.setImageResource(R.drawable.multi_choice_select_false);
                    isCheck[holder.pos] = false;
                    checkedNum--;
                    if (checkedNum == 0) {
                        callback.selectNothing(true);
                    }
                } else {
                    holder.checkBox.setImageResource(R.drawable.multi_choice_select_true);
                    isCheck[holder.pos] = true;
                    checkedNum++;
                    callback.selectNothing(false);
                }
            }
        });

        holder.content.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // In multi-choice mode a long press does nothing, but it still returns true, so
                // the press is consumed and no click follows.
                if (!callback.isMultiChoice()) {
                    callback.setSelectedPosition(holder.pos);
                    callback.startMultiChoiceMode();
                }
                return true;
            }
        });

        holder.content.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Assumes the adapter was built with an Activity as its context; any other context
                // fails this cast.
                Activity activity = (Activity) context;
                if (!callback.isMultiChoice()) {
                    Intent intent = new Intent();
                    intent.putExtra("model", list.get(holder.pos));
                    activity.setResult(Activity.RESULT_OK, intent);
                    // Closes the screen through ScreenManager, which holds the stack that
                    // ParentActivity.onCreate pushes onto.
                    ScreenManager.getScreenManager().popActivity(activity);
                } else {
                    Intent intent = new Intent(context, AddFastReplayActivity.class);
                    intent.putExtra("model", list.get(holder.pos));
                    // The position lets the returned result say which row the revised reply
                    // replaces.
                    intent.putExtra("pos", holder.pos);
                    activity.startActivityForResult(intent, reviseRequestCode);
                }
            }
        });
        return convertView;
    }

    class ViewHolder {
        TextView content;
        ImageView checkBox;
        int pos;
    }

    /**
     * Controls whether notifyDataSetChanged rebuilds isCheck.
     */
    public void setCreateIsCheck(boolean createIsCheck) {
        this.createIsCheck = createIsCheck;
    }

    @Override
    public void notifyDataSetChanged() {
        // Example: with a selected position of 2, a list that grows from 3 to 4 gets a fresh
        // all-false array of 4, then row 2 is checked and checkedNum becomes 1. A selected
        // position outside the list checks nothing, leaves the count at 0 and does not call
        // selectNothing.
        if (createIsCheck || isCheck.length != list.size()) {
            isCheck = new boolean[list.size()];
            checkedNum = 0;
            for (int i = 0; i < list.size(); i++) {
                // The null check allows notifyDataSetChanged to run before setCallback.
                if (callback != null && i == callback.getSelectedPosition()) {
                    isCheck[i] = true;
                    checkedNum = 1;
                    callback.selectNothing(false);
                }
            }
        }
        super.notifyDataSetChanged();
    }

    /**
     * Returns the live array, so writes to it change the adapter's state.
     */
    public boolean[] getIsCheck() {
        return isCheck;
    }

    /**
     * The new array replaces the state as is, and checkedNum is not recomputed; set it to match
     * with setCheckedNum.
     */
    public void setIsCheck(boolean[] isCheck) {
        this.isCheck = isCheck;
    }

    public void setCheckedNum(int checkedNum) {
        this.checkedNum = checkedNum;
    }

    public int getCheckedNum() {
        return checkedNum;
    }

    public void setCallback(ChoiceModeCallback callback) {
        this.callback = callback;
    }
}
