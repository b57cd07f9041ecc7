/*
 * Adapter for the stored accounts list. It is built empty and filled through setItems. getView
 * recycles rows, sets the picture and username, and attaches new click listeners bound to the
 * row's current item. Because of this, a tap always reports the account the row shows now, even
 * after the row has been recycled.
 */
package com.garmenix.likegram.app.ViewGadgets;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmenix.likegram.app.R;
import com.garmenix.likegram.app.RecentAccountListener;

import java.util.ArrayList;

/**
 * Rows of stored accounts with their picture and username. A tap on a row selects the account,
 * the remove button of a row drops it; both go to the listener.
 */
public class RecentAccountsAdapter extends ListItemAdapter<RecentAccountItem> {

    /**
     * Gets both kinds of click. It must not be null, since the handlers call it without a check.
     */
    private final RecentAccountListener listener;

    public RecentAccountsAdapter(Context context, RecentAccountListener listener) {
        super(context, new ArrayList<RecentAccountItem>());
        this.listener = listener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        if (rowView == null)
            rowView = inflater.inflate(R.layout.recent_account_item, parent, false);

        // Final so that the anonymous listeners below can capture it. The new listeners replace
        // those a recycled row still had, which pointed at its former item.
        final RecentAccountItem item = items.get(position);
        ImageView imageView = rowView.findViewById(R.id.recent_account_image);
        TextView nameView = rowView.findViewById(R.id.recent_account_username);
        imageView.setImageDrawable(item.getImage());
        nameView.setText(item.getAccount().getUsername());

        // The row has a button in it, so the row takes its own clicks instead of the ListView.
        rowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onRecentAccountSelected(item);
            }
        });
        // The remove button is found inside the row view, and its own listener takes its clicks,
        // so a tap on it is reported as a removal and not as a selection.
        rowView.findViewById(R.id.recent_account_remove).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onRecentAccountRemoved(item);
            }
        });
        return rowView;
    }
}
