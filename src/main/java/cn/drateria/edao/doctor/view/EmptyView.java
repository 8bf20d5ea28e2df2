package cn.drateria.edao.doctor.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.drateria.edao.doctor.R;

/**
 * The view a list shows while it has no rows: one centred message (loading, nothing yet, or a
 * failure), set by the screen with setText.
 */
public class EmptyView extends LinearLayout {
    private TextView textView;

    public EmptyView(Context context) {
        super(context);
        init();
    }

    public EmptyView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setGravity(Gravity.CENTER);
        inflate(getContext(), R.layout.view_empty, this);
        textView = (TextView) findViewById(R.id.empty_view_text);
    }

    public void setText(String text) {
        textView.setText(text);
    }
}
