/*
 * Adapter for the orders list. It starts with an empty list, and setOrders swaps in new rows. Each
 * row shows the photo's thumbnail and the done and ordered counts. Rows are recycled through
 * convertView, so every field of a reused row is set again.
 */
package com.garmenix.likegram.app.ViewGadgets;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmenix.likegram.app.R;
import com.garmenix.likegram.app.core.MediaItem;
import com.garmenix.likegram.app.network.response.ActionRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Rows of the user's orders: the photo and how many of the ordered likes are done.
 */
public class OrdersAdapter extends ListItemAdapter<OrderItem> {

    /**
     * Kept only to load the placeholder drawable from resources.
     */
    private final Context context;

    public OrdersAdapter(Context context) {
        super(context, new ArrayList<OrderItem>());
        this.context = context;
    }

    public void setOrders(List<OrderItem> orders) {
        setItems(orders);
    }

    /**
     * Returns the adapter's own list, not a copy; changes made to it show on the next redraw.
     */
    public List<OrderItem> getOrders() {
        return items;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        // There is only one row layout, so any recycled view fits any position.
        if (rowView == null)
            rowView = inflater.inflate(R.layout.order_item, parent, false);

        OrderItem order = items.get(position);
        ImageView imageView = rowView.findViewById(R.id.order_thumbnail);
        TextView progressView = rowView.findViewById(R.id.order_progress);

        // The thumbnail was preloaded in the background; getThumbnail() would download on the UI
        // thread otherwise, so a missing one shows the placeholder.
        MediaItem photo = order.getPhoto();
        if (photo.hasThumbnail())
            imageView.setImageDrawable(photo.getThumbnail());
        else
            imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.blank));

        ActionRequest request = order.getRequest();
        // For example, 40 done of 100 ordered reads "40 / 100 likes". Locale.US keeps the digits
        // the same whatever the device locale is.
        progressView.setText(String.format(Locale.US, "%d / %d likes",
                request.getDone(), request.getOrdered()));
        return rowView;
    }
}
