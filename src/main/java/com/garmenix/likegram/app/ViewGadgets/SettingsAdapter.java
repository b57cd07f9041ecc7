/*
 * Adapter for the settings list with two row kinds. A row's class sets its view type. The type
 * picks the layout when the row is first inflated and decides whether the row can be tapped. Both
 * layouts must contain a settings_title text view, which is the only field set.
 */
package com.garmenix.likegram.app.ViewGadgets;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garmenix.likegram.app.R;

import java.util.List;

/**
 * Shows SettingsItems as entries and TextItems as section headers.
 */
public class SettingsAdapter extends ListItemAdapter<SettingsRow> {

    /**
     * View types must run from 0 to getViewTypeCount() minus 1, which is why they are 0 and 1.
     */
    private static final int TYPE_ITEM = 0;
    private static final int TYPE_HEADER = 1;

    public SettingsAdapter(Context context, List<SettingsRow> items) {
        super(context, items);
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Any row that is not a TextItem counts as an entry, so a new SettingsRow subclass is
        // treated as tappable.
        return items.get(position) instanceof TextItem ? TYPE_HEADER : TYPE_ITEM;
    }

    @Override
    public boolean isEnabled(int position) {
        // Headers are disabled, so the ListView neither highlights them nor reports clicks on
        // them.
        return getItemViewType(position) == TYPE_ITEM;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        // The ListView only passes back a convertView of the same view type, so the layout is
        // chosen only when the row is first inflated.
        if (rowView == null) {
            int layout = getItemViewType(position) == TYPE_HEADER ?
                    R.layout.settings_header : R.layout.settings_item;
            rowView = inflater.inflate(layout, parent, false);
        }
        TextView titleView = rowView.findViewById(R.id.settings_title);
        titleView.setText(items.get(position).getTitle());
        return rowView;
    }
}
