/*
 * Adapter for the coin shop that hands all view building to the PurchaseItem at each position.
 */
package com.garmenix.likegram.app.ViewGadgets;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * Rows of the coin shop.
 */
public class PurchaseItemAdapter extends ListItemAdapter<PurchaseItem> {

    public PurchaseItemAdapter(Context context, List<PurchaseItem> items) {
        super(context, items);
    }

    /**
     * convertView is ignored, so recycled views are never reused and a row of one kind can't show
     * up in place of the other.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // a handful of rows of two kinds: each row is built anew
        return items.get(position).getView(inflater, parent);
    }
}
