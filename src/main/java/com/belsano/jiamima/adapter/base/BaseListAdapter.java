/*
 * Generic list adapter that holds the item list and, on every getView, attaches the registered
 * child-click listeners to the row the subclass built. Listeners sit in a SparseArray keyed by
 * child view id, so registering a second listener for the same id replaces the first. The data
 * list is never null, because null input becomes a new empty list.
 */
package com.belsano.jiamima.adapter.base;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 列表适配器的基类：子类只负责 getItemView，行内子控件的点击由这里统一绑定。
 */
public abstract class BaseListAdapter<T> extends BaseAdapter {
    protected Context context;
    protected LayoutInflater inflater;
    private List<T> data;
    private SparseArray<OnItemChildClickListener> childClickListeners = new SparseArray<>();

    public BaseListAdapter(Context context, List<T> list) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        // The caller's list is stored by reference, so later outside changes show up once
        // notifyDataSetChanged runs.
        this.data = list == null ? new ArrayList<T>() : list;
    }

    public List<T> getData() {
        return data;
    }

    public void setData(List<T> list) {
        this.data = list == null ? new ArrayList<T>() : list;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so they are not stable across data changes.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final View view = getItemView(position, convertView, parent);
        // Listeners are rebound on every call because a recycled row still carries listeners that
        // captured an older position.
        for (int i = 0; i < childClickListeners.size(); i++) {
            final OnItemChildClickListener listener = childClickListeners.valueAt(i);
            View child = view.findViewById(childClickListeners.keyAt(i));
            if (child != null) {
                child.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View widget) {
                        // The model is fetched with getItem at click time, so it reflects the data
                        // as it is when the click happens.
                        listener.onItemChildClick(view, widget, position, getItem(position));
                    }
                });
            }
        }
        return view;
    }

    public abstract View getItemView(int position, View convertView, ViewGroup parent);

    /**
     * 每一行里 id 为 viewId 的子控件被点击时回调。
     */
    public void setOnItemChildClickListener(int viewId, OnItemChildClickListener listener) {
        childClickListeners.put(viewId, listener);
    }

    public interface OnItemChildClickListener {
        void onItemChildClick(View view, View widget, Integer position, Object model);
    }
}
