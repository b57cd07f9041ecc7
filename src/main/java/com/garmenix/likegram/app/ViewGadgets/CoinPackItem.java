/*
 * A coin shop row holding a pack's title, display price and numeric product id, all fixed at
 * construction. getView copies them into a freshly inflated row each time it is called.
 */
package com.garmenix.likegram.app.ViewGadgets;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cengalabs.flatui.views.FlatButton;
import com.garmenix.likegram.app.R;

/**
 * A coin pack with its price. The Buy button carries the product id as its tag and calls
 * sendPurchaseRequest of the activity (set in the layout).
 */
public class CoinPackItem extends PurchaseItem {

    private final String title;
    private final String price;
    private final int productId;

    public CoinPackItem(String title, String price, int productId) {
        this.title = title;
        this.price = price;
        this.productId = productId;
    }

    @Override
    View getView(LayoutInflater inflater, ViewGroup parent) {
        View rowView = inflater.inflate(R.layout.coin_pack_item, parent, false);
        ((TextView) rowView.findViewById(R.id.coin_pack_title)).setText(title);
        ((TextView) rowView.findViewById(R.id.coin_pack_price)).setText(price);
        FlatButton buyButton = rowView.findViewById(R.id.coin_pack_buy);
        // The tag is a boxed Integer, so whoever reads it back must cast it to Integer. For
        // example, productId 3 becomes the tag Integer 3.
        buyButton.setTag(Integer.valueOf(productId));
        return rowView;
    }
}
