/* Stand-in for the outside library com.nigel.library (not served): written from this app's callers. */
package com.nigel.library.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/** A ScrollView used as a layout root; the app only looks it up, so it adds nothing of its own. */
public class HasScrolllistenerScrollView extends ScrollView {

    public HasScrolllistenerScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
