/*
 * Base of the list adapters: holds an inflater made from the given context and the list of rows,
 * and answers count, item and id lookups from that list. getView is left to each subclass.
 */
package com.garmenix.likegram.app.ViewGadgets;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * A row for each item. setItems only swaps the list; the caller calls it on the UI thread and
 * redraws the ListView.
 */
public abstract class ListItemAdapter<T> extends BaseAdapter {

    protected final LayoutInflater inflater;
    /**
     * Subclasses read this directly in getView. It must not be null, since getCount reads its
     * size.
     */
    protected List<T> items;

    ListItemAdapter(Context context, List<T> items) {
        this.inflater = LayoutInflater.from(context);
        this.items = items;
    }

    public void setItems(List<T> items) {
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so ids do not stay with an item when the list is swapped.
        return position;
    }
}
