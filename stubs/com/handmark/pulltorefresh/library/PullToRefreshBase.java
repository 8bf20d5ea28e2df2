/* Stand-in for the outside library com.handmark.pulltorefresh.library (not served): written from this app's callers. */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

/**
 * A vertical LinearLayout holding one refreshable view. A drag of more than PULL_THRESHOLD_DP
 * (density scaled) that starts and ends with the view at its top (downwards) or at its bottom
 * (upwards) calls the refresh listener, if the mode allows that direction. The mode comes from
 * setMode or from the XML attribute ptrMode (disabled, pullFromStart, pullFromEnd, both);
 * without either it is PULL_FROM_START. Listeners are called on the main thread.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    private static final int PULL_THRESHOLD_DP = 50;

    public enum Mode {
        DISABLED, PULL_FROM_START, PULL_FROM_END, BOTH;

        boolean permitsPullFromStart() {
            return this == PULL_FROM_START || this == BOTH;
        }

        boolean permitsPullFromEnd() {
            return this == PULL_FROM_END || this == BOTH;
        }
    }

    public interface OnRefreshListener<V extends View> {

        void onRefresh(PullToRefreshBase<V> refreshView);
    }

    public interface OnRefreshListener2<V extends View> {

        void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

        void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
    }

    private final T refreshableView;

    private final FrameLayout refreshableViewWrapper;

    private Mode mode = Mode.PULL_FROM_START;

    private OnRefreshListener<T> onRefreshListener;

    private OnRefreshListener2<T> onRefreshListener2;

    private float downY;

    private boolean readyForStartAtDown;

    private boolean readyForEndAtDown;

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        int attrId = context.getResources().getIdentifier("ptrMode", "attr", context.getPackageName());
        if (attrs != null && attrId != 0) {
            TypedArray a = context.obtainStyledAttributes(attrs, new int[]{attrId});
            mode = Mode.values()[a.getInt(0, mode.ordinal())];
            a.recycle();
        }
        refreshableView = createRefreshableView(context, attrs);
        refreshableViewWrapper = new FrameLayout(context);
        refreshableViewWrapper.addView(refreshableView, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        super.addView(refreshableViewWrapper, -1, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** Creates the view this layout refreshes. */
    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    /** True when the refreshable view shows its first row at the top. */
    protected abstract boolean isReadyForPullStart();

    /** True when the refreshable view shows its last row at the bottom. */
    protected abstract boolean isReadyForPullEnd();

    /** Shows the refreshing indicator at the top during a pull-from-start refresh, or hides it. */
    protected abstract void setRefreshingIndicator(boolean refreshing);

    public final T getRefreshableView() {
        return refreshableView;
    }

    /** The frame around the refreshable view (where an empty view goes). */
    protected FrameLayout getRefreshableViewWrapper() {
        return refreshableViewWrapper;
    }

    public final void setMode(Mode mode) {
        this.mode = mode;
    }

    public final void setOnRefreshListener(OnRefreshListener<T> listener) {
        onRefreshListener = listener;
        onRefreshListener2 = null;
    }

    public final void setOnRefreshListener(OnRefreshListener2<T> listener) {
        onRefreshListener2 = listener;
        onRefreshListener = null;
    }

    public final void onRefreshComplete() {
        setRefreshingIndicator(false);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        boolean handled = super.dispatchTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = event.getY();
                readyForStartAtDown = isReadyForPullStart();
                readyForEndAtDown = isReadyForPullEnd();
                // keep receiving the gesture even when no child takes it (e.g. an empty list)
                return handled || mode != Mode.DISABLED;
            case MotionEvent.ACTION_UP:
                float threshold = PULL_THRESHOLD_DP * getResources().getDisplayMetrics().density;
                float distance = event.getY() - downY;
                if (distance > threshold && mode.permitsPullFromStart()
                        && readyForStartAtDown && isReadyForPullStart()) {
                    refresh(true);
                } else if (-distance > threshold && mode.permitsPullFromEnd()
                        && readyForEndAtDown && isReadyForPullEnd()) {
                    refresh(false);
                }
                break;
            default:
                break;
        }
        return handled;
    }

    private void refresh(boolean fromStart) {
        if (fromStart) {
            setRefreshingIndicator(true);
        }
        if (onRefreshListener != null) {
            onRefreshListener.onRefresh(this);
        } else if (onRefreshListener2 != null) {
            if (fromStart) {
                onRefreshListener2.onPullDownToRefresh(this);
            } else {
                onRefreshListener2.onPullUpToRefresh(this);
            }
        }
    }
}
