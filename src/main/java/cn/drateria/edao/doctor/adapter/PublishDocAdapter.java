/*
 * Lists document titles with a normal mode and a multi-choice mode whose state belongs to an
 * external ChoiceModeCallback. Selections are kept in isCheck, one flag per position, alongside
 * checkedNum, the count of set flags. A long press in normal mode records the pressed position and
 * asks the owner to enter multi-choice mode. When createIsCheck is set, notifyDataSetChanged
 * rebuilds the flags with only that recorded position selected. getView calls both callbacks
 * directly, so setCallback and setClickCall must be called before the list shows any rows.
 */
package cn.drateria.edao.doctor.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.drateria.edao.doctor.R;
import cn.drateria.edao.doctor.model.DocModel;

import java.util.ArrayList;

public class PublishDocAdapter extends BaseAdapter {

    private ArrayList<DocModel> list;
    private Context context;

    private ChoiceModeCallback callback;
    private ClickCall clickCall;

    public PublishDocAdapter(ArrayList<DocModel> list, Context context) {
        this.list = list;
        this.context = context;

        // The flag array is sized to the list at this moment and must stay at least as long as the
        // list whenever rows bind in multi-choice mode; notifyDataSetChanged resizes it only when
        // createIsCheck is true.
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

    /**
     * Receives taps on a row's text, routed by the current mode.
     */
    public interface ClickCall {
        void normalMode(int pos);

        void inMultiMode(int pos);
    }

    /**
     * Implemented by the owner, which holds the mode and the position chosen by the long press.
     */
    public interface ChoiceModeCallback {

        boolean isMultiChoice();

        void startMultiChoiceMode();

        /**
         * 选定位置，供选中转为多选界面，选中位置默认选择
         */
        int getSelectedPosition();

        void setSelectedPosition(int selectedPosition);

        // 通知外部当前是否没有选中项
        void selectNothing(boolean selectNothing);
    }

    private boolean[] isCheck;
    /**
     * Kept equal to the number of true flags by the checkbox listener and by notifyDataSetChanged;
     * setIsCheck and setCheckedNum replace either value on its own, so callers must keep the two
     * consistent.
     */
    private int checkedNum = 0;
    /**
     * When true, every notifyDataSetChanged discards the current selections and rebuilds them from
     * the callback's selected position.
     */
    private boolean createIsCheck = false;

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public DocModel getItem(int i) {
        return list.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder viewHolder;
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
        // Recycled holders can move to a new position, so pos is refreshed on every bind, and the
        // listeners read it when clicked rather than capturing the position argument.
        viewHolder.pos = position;

        viewHolder.content.setText(getItem(position).getTitle());

        if (callback.isMultiChoice()) {
            viewHolder.checkBox.setVisibility(View.VISIBLE);
        } else {
            viewHolder.checkBox.setVisibility(View.GONE);
        }

        // In normal mode the slide-out animation runs on every bind and hides the checkbox when it
        // ends.
        if (!callback.isMultiChoice()) {
            Animation checkboxTranslateOut = AnimationUtils.loadAnimation(context, R.anim.multichoice_translate_out);
            checkboxTranslateOut.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation arg0) {
                }

                @Override
                public void onAnimationRepeat(Animation arg0) {
                }

                @Override
                public void onAnimationEnd(Animation arg0) {
                    viewHolder.checkBox.clearAnimation();
                    viewHolder.checkBox.setVisibility(View.GONE);
                }
            });
            viewHolder.checkBox.startAnimation(checkboxTranslateOut);
        } else {

            // In multi-choice mode the icon is taken from the flag, so a recycled row shows its
            // new position's state.
            if (isCheck[position]) {
                viewHolder.checkBox.setImageResource(R.drawable.multi_choice_select_true);
            } else {
                viewHolder.checkBox.setImageResource(R.drawable.multi_choice_select_false);
            }

            Animation checkboxTranslateIn = AnimationUtils.loadAnimation(context, R.anim.multichoice_translate_in);
            checkboxTranslateIn.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation arg0) {
                }

                @Override
                public void onAnimationRepeat(Animation arg0) {
                }

                @Override
                public void onAnimationEnd(Animation arg0) {
                }
            });
            viewHolder.checkBox.setVisibility(View.VISIBLE);
            viewHolder.checkBox.startAnimation(checkboxTranslateIn);
        }

        // Toggles the flag and adjusts the count together; for example, unchecking the only
        // selected row drops the count from 1 to 0 and reports selectNothing(true), while any
        // check reports selectNothing(false).
        viewHolder.checkBox.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                if (isCheck[viewHolder.pos]) {
                    viewHolder.checkBox.setImageResource(R.drawable.multi_choice_select_false);
                    isCheck[viewHolder.pos] = false;
                    checkedNum--;
                    if (checkedNum != isCheck.length && checkedNum == 0) {
                        callback.selectNothing(true);
                    }
                } else {
                    viewHolder.checkBox.setImageResource(R.drawable.multi_choice_select_true);
                    isCheck[viewHolder.pos] = true;
                    checkedNum++;
                    if (checkedNum > 0) {
                        callback.selectNothing(false);
                        if (checkedNum == isCheck.length) {
                            //这里可以增加全选的代码逻辑
                        }
                    }
                }
            }
        });

        // Returning true consumes the long press, so the click listener below does not also fire
        // for it; in multi-choice mode the long press does nothing else.
        viewHolder.content.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                if (!callback.isMultiChoice()) {
                    callback.setSelectedPosition(viewHolder.pos);
                    callback.startMultiChoiceMode();
                }
                return true;
            }
        });

        viewHolder.content.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                if (callback.isMultiChoice()) {
                    clickCall.inMultiMode(viewHolder.pos);
                } else {
                    clickCall.normalMode(viewHolder.pos);
                }
            }
        });
        return convertView;
    }

    class ViewHolder {
        TextView content;
        ImageView checkBox;
        View parent;
        int pos;
    }

    public void setCreateIsCheck(boolean createIsCheck) {
        this.createIsCheck = createIsCheck;
    }

    @Override
    public void notifyDataSetChanged() {
        if (createIsCheck) {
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
     * Returns the live array, so the caller's changes go straight into the adapter's selection
     * state.
     */
    public boolean[] getIsCheck() {
        return isCheck;
    }

    public void setIsCheck(boolean[] isCheck) {
        this.isCheck = isCheck;
    }

    public void setCheckedNum(int checkedNum) {
        this.checkedNum = checkedNum;
    }

    public int getCheckedNum() {
        return checkedNum;
    }

    public void setClickCall(ClickCall callback) {
        this.clickCall = callback;
    }

    public void setCallback(ChoiceModeCallback callback) {
        this.callback = callback;
    }
}
