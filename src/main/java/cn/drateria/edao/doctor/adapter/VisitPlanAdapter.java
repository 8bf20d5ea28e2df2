/*
 * Lists visit-plan categories by their type text and supports a multi-choice mode whose state
 * lives in a host-supplied ChoiceModeCallback. isCheck holds one flag per row, and checkedNum
 * counts the true flags. Clicking a check icon updates both and reports to the host through
 * selectNothing. A long press in single mode records the row and asks the host to enter
 * multi-choice mode, and a tap opens one of two activities for result depending on the mode.
 * setCallback must be called before the first getView, because binding and every listener call the
 * callback directly.
 */
package cn.drateria.edao.doctor.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.drateria.edao.doctor.R;
import cn.drateria.edao.doctor.activity.AddVisitPlanActivity;
import cn.drateria.edao.doctor.activity.SelectVisitPlanActivity;
import cn.drateria.edao.doctor.model.VisitPlanTitleModel;

import java.util.ArrayList;

public class VisitPlanAdapter extends BaseAdapter {
    private Context context;
    /**
     * One flag per row, indexed by position. In multi-choice mode getView reads isCheck[position],
     * so the array must cover every bound position.
     */
    private boolean[] isCheck;
    private ChoiceModeCallback callback;
    /**
     * Number of true entries in isCheck. The click handler relies on this matching the array to
     * detect when the last checked row is cleared.
     */
    private int checkedNum = 0;
    private ArrayList<VisitPlanTitleModel> list;
    /**
     * When true, notifyDataSetChanged rebuilds isCheck from the list size and the callback's
     * selected position.
     */
    private boolean createIsCheck = false;
    /**
     * Used only when a row is tapped in multi-choice mode; single-mode taps use 3001.
     */
    private int requestCode;

    public VisitPlanAdapter(ArrayList<VisitPlanTitleModel> list, Context context, int requestCode) {
        this.list = list;
        this.context = context;
        this.requestCode = requestCode;
        isCheck = new boolean[list.size()];
        for (int i = 0; i < list.size(); i++) {
            // the callback can only be set after construction
            if (callback != null && i == callback.getSelectedPosition()) {
                isCheck[i] = true;
                checkedNum = 1;
                callback.selectNothing(false);
            } else {
                isCheck[i] = false;
            }
        }
    }


    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public VisitPlanTitleModel getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        ViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = View.inflate(context, R.layout.view_fastreplay_content, null);
            viewHolder.content = (TextView) convertView.findViewById(R.id.fastreplay_content);
            viewHolder.checkBox = (ImageView) convertView.findViewById(R.id.fastreplay_check);
            viewHolder.parent = convertView.findViewById(R.id.fastreplay_parent);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // Set on every bind because a recycled holder may now show another row. The listeners read
        // holder.pos at click time, so they act on the row currently displayed.
        viewHolder.pos = position;

        viewHolder.content.setText(getItem(position).getType());
//        表示浸入状态，还是浸出状态

        if (callback.isMultiChoice()) {
            viewHolder.checkBox.setVisibility(View.VISIBLE);
        } else {
            viewHolder.checkBox.setVisibility(View.GONE);
        }

        // In single mode the icon plays the slide-out animation and is hidden when it ends. In
        // multi mode its image is set from isCheck, and it is made visible and slides in. Either
        // animation restarts each time the row is bound.
        if (!callback.isMultiChoice()) {


            Animation checkboxTranslateOut = AnimationUtils.loadAnimation(context, R.anim.multichoice_translate_out);
            final ViewHolder holder = viewHolder;
            checkboxTranslateOut.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    holder.checkBox.clearAnimation();
                    holder.checkBox.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            viewHolder.checkBox.startAnimation(checkboxTranslateOut);
        } else {
            if (isCheck[position]) {
                viewHolder.checkBox.setImageResource(R.drawable.multi_choice_select_true);
            } else {
                viewHolder.checkBox.setImageResource(R.drawable.multi_choice_select_false);
            }

            Animation checkboxTranslateIn = AnimationUtils.loadAnimation(context, R.anim.multichoice_translate_in);
            checkboxTranslateIn.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            viewHolder.checkBox.setVisibility(View.VISIBLE);
            viewHolder.checkBox.startAnimation(checkboxTranslateIn);
        }


        final ViewHolder holder = viewHolder;

        viewHolder.checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggling keeps checkedNum in step with the flags. With two rows checked,
                // unchecking one leaves 1 and makes no call, and unchecking the other reaches 0
                // and calls selectNothing(true). Checking any row calls selectNothing(false).
                if (isCheck[holder.pos]) {
                    holder.checkBox.setImageResource(R.drawable.multi_choice_select_false);
                    isCheck[holder.pos] = false;
                    checkedNum--;
                    if (checkedNum == isCheck.length) {
                    } else if (checkedNum == 0) {
                        callback.selectNothing(true);
                    }
                } else {
                    holder.checkBox.setImageResource(R.drawable.multi_choice_select_true);
                    isCheck[holder.pos] = true;
                    checkedNum++;
                    if (checkedNum > 0) {
                        callback.selectNothing(false);
                        if (checkedNum == isCheck.length) {
                        }
                    }
                }
            }
        });

        viewHolder.content.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                // Returning true consumes the long press, so the tap handler does not also run. In
                // multi mode the press does nothing else.
                if (!callback.isMultiChoice()) {
                    callback.setSelectedPosition(holder.pos);
                    callback.startMultiChoiceMode();
                }
                return true;
            }
        });
        viewHolder.content.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Both branches pass the row model and position under the same keys. The result
                // returns to the hosting activity's onActivityResult, so the context must be an
                // Activity for the cast to succeed.
                if (!callback.isMultiChoice()) {
                    Intent intent = new Intent(context, SelectVisitPlanActivity.class);
                    intent.putExtra("model", list.get(holder.pos));
                    intent.putExtra("pos", holder.pos);
                    ((Activity) context).startActivityForResult(intent, 3001);
                } else {
                    Intent intent = new Intent(context, AddVisitPlanActivity.class);
                    intent.putExtra("pos", holder.pos);
                    intent.putExtra("model", list.get(holder.pos));
                    ((Activity) context).startActivityForResult(intent, requestCode);
                }

            }
        });

        return convertView;
    }

    public void setCreateIsCheck(boolean createIsCheck) {
        this.createIsCheck = createIsCheck;
    }

    @Override
    public void notifyDataSetChanged() {
        // The rebuild matches isCheck to the list size and checks only
        // callback.getSelectedPosition(). checkedNum becomes 1 only if that position lies inside
        // the list; otherwise 0.
        if (createIsCheck) {
            // For example, a list of 4 with selected position 2 becomes false, false, true, false
            // with checkedNum 1. A selected position of -1 or 4 leaves every flag false and
            // checkedNum 0, with no selectNothing call. With createIsCheck false, the array and
            // count stay as they were.
            isCheck = new boolean[list.size()];
            checkedNum = 0;

            for (int i = 0; i < list.size(); i++) {
                if (i == callback.getSelectedPosition()) {
                    isCheck[i] = true;
                    checkedNum = 1;
                    callback.selectNothing(false);
                } else {
                    isCheck[i] = false;
                }
            }
        }
        super.notifyDataSetChanged();
    }

    /**
     * Returns the live array, so writes by the caller change what rows show on the next bind.
     */
    public boolean[] getIsCheck() {
        return isCheck;
    }

    /**
     * Replaces the flags without recounting them. Pair it with setCheckedNum so that checkedNum
     * equals the number of true entries.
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

    /**
     * Holds the host's mode state. The adapter asks isMultiChoice on every bind and click, and
     * reports through selectNothing whether no row is checked. On a long press it stores the row
     * with setSelectedPosition before calling startMultiChoiceMode. getSelectedPosition picks the
     * row that a rebuild pre-checks.
     */
    public interface ChoiceModeCallback {
        boolean isMultiChoice();

        void selectNothing(boolean nothing);

        void startMultiChoiceMode();

        int getSelectedPosition();

        void setSelectedPosition(int position);
    }

    public void setCallback(ChoiceModeCallback callback) {
        this.callback = callback;
    }

    class ViewHolder {
        TextView content;
        ImageView checkBox;
        View parent;
        int pos;
    }
}
