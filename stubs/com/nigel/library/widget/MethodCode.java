/* Stand-in for the outside library com.nigel.library (not served): written from this app's callers. */
package com.nigel.library.widget;

import android.util.SparseArray;
import android.view.View;

public class MethodCode {

    /**
     * A view-holder lookup for adapter rows: the child with the id, found once and then kept in a
     * SparseArray set as the row's tag.
     */
    public static View getAdapterView(View convertView, int id) {
        @SuppressWarnings("unchecked")
        SparseArray<View> holder = (SparseArray<View>) convertView.getTag();
        if (holder == null) {
            holder = new SparseArray<View>();
            convertView.setTag(holder);
        }
        View child = holder.get(id);
        if (child == null) {
            child = convertView.findViewById(id);
            holder.put(id, child);
        }
        return child;
    }
}
