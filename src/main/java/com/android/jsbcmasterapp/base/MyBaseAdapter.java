package com.android.jsbcmasterapp.base;

import android.content.Context;
import android.util.SparseArray;
import android.view.View;
import android.widget.BaseAdapter;

/**
 * Base of the app's list adapters: keeps the context and finds a row's child views through a holder kept in the
 * row's tag, so each id is looked up once per row.
 */
public abstract class MyBaseAdapter extends BaseAdapter {

    protected Context context;

    public MyBaseAdapter(Context context) {
        this.context = context;
    }

    /** Rows are identified by position; adapters with their own list return its item instead. */
    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /** The child of row with the given id, cached in the row's tag. */
    @SuppressWarnings("unchecked")
    protected View getView(View row, int id) {
        SparseArray<View> holder = (SparseArray<View>) row.getTag();
        if (holder == null) {
            holder = new SparseArray<>();
            row.setTag(holder);
        }
        View child = holder.get(id);
        if (child == null) {
            child = row.findViewById(id);
            holder.put(id, child);
        }
        return child;
    }
}
