/* Stand-in for the outside library com.nigel.library (not served): written from this app's callers. */
package com.nigel.library.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * A vertical layout with a header that collapses above the content below it. The header is the
 * child with the id sticky_header (looked up by name in the app's package).
 * Dragging up collapses the header first; dragging down expands it again when the listener agrees
 * (for example when the list below is at its top). On release the header snaps open or shut.
 */
public class StickyLayout extends LinearLayout {

    public interface OnGiveUpTouchEventListener {
        /**
         * Asked while the finger drags down over a (partly) collapsed header: return true to let the
         * layout take the touch and expand the header.
         *
         * @param firstCurY y where the drag started minus the current y (negative while dragging down)
         * @param itemPos   header height currently hidden, in pixels (0 when it is fully shown)
         */
        boolean giveUpTouchEvent(int firstCurY, int itemPos);
    }

    private View header;

    private OnGiveUpTouchEventListener listener;

    private final int touchSlop;

    /** The header's full height; followed as long as the user has not dragged it. */
    private int originalHeight;

    private int headerHeight;

    private boolean dragged;

    private int firstX;

    private int firstY;

    private int lastY;

    public StickyLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        int id = getResources().getIdentifier("sticky_header", "id", getContext().getPackageName());
        header = id == 0 ? null : findViewById(id);
    }

    public View getHeader() {
        return header;
    }

    public void setOnGiveUpTouchEventListener(OnGiveUpTouchEventListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (header != null && !dragged) {
            originalHeight = header.getMeasuredHeight();
            headerHeight = originalHeight;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        int x = (int) event.getX();
        int y = (int) event.getY();
        boolean intercept = false;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                firstX = x;
                firstY = y;
                lastY = y;
                break;
            case MotionEvent.ACTION_MOVE:
                int dx = x - firstX;
                int dy = y - firstY;
                if (header != null && Math.abs(dy) > touchSlop && Math.abs(dy) > Math.abs(dx)) {
                    if (dy < 0 && headerHeight > 0) {
                        intercept = true;
                    } else if (dy > 0 && headerHeight < originalHeight && listener != null
                            && listener.giveUpTouchEvent(firstY - y, originalHeight - headerHeight)) {
                        intercept = true;
                    }
                }
                if (intercept) {
                    lastY = y;
                }
                break;
            default:
                break;
        }
        return intercept;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (header == null) {
            return super.onTouchEvent(event);
        }
        int y = (int) event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE:
                setHeaderHeight(headerHeight + y - lastY);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                setHeaderHeight(headerHeight * 2 > originalHeight ? originalHeight : 0);
                break;
            default:
                break;
        }
        lastY = y;
        return true;
    }

    private void setHeaderHeight(int height) {
        dragged = true;
        headerHeight = Math.max(0, Math.min(originalHeight, height));
        ViewGroup.LayoutParams params = header.getLayoutParams();
        params.height = headerHeight;
        header.setLayoutParams(params);
    }
}
