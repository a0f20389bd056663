/*
 * Caches child lookups per row. The first findView for an id calls findViewById and stores the
 * result in a SparseArray kept as the row's tag, and later calls read that cache.
 */
package com.belsano.jiamima.adapter.base;

import android.util.SparseArray;
import android.view.View;

/**
 * 行内控件的查找，结果缓存在行的 tag 里。
 */
public class ViewHelper {
    @SuppressWarnings("unchecked")
    public static <T extends View> T findView(View row, int id) {
        // The row's tag must be unset or already this cache; any other tag type fails this cast
        // with ClassCastException.
        SparseArray<View> views = (SparseArray<View>) row.getTag();
        if (views == null) {
            views = new SparseArray<>();
            row.setTag(views);
        }
        View view = views.get(id);
        if (view == null) {
            view = row.findViewById(id);
            views.put(id, view);
        }
        return (T) view;
    }
}
