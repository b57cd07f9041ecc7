package com.garmenix.likegram.app.ViewGadgets;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * Rows of the coin shop. setItems only swaps the list (it is called from a background thread);
 * the caller redraws the ListView on the UI thread.
 */
public class PurchaseItemAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    private List<PurchaseItem> items;

    public PurchaseItemAdapter(Context context, List<PurchaseItem> items) {
        this.inflater = LayoutInflater.from(context);
        this.items = items;
    }

    public void setItems(List<PurchaseItem> items) {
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
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // a handful of rows of two kinds: each row is built anew
        return items.get(position).getView(inflater, parent);
    }
}
