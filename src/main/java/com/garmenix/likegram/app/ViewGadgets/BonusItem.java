/*
 * A coin shop row that inflates the bonus layout and fills its text with the referral bonus from
 * VersionManager. The bonus is read each time the row is built, so a new value shows on the next
 * redraw.
 */
package com.garmenix.likegram.app.ViewGadgets;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garmenix.likegram.app.R;
import com.garmenix.likegram.app.managers.VersionManager;

import java.util.Locale;

/**
 * Offers the referral bonus. Its button calls sendReferalLink of the activity (set in the
 * layout).
 */
public class BonusItem extends PurchaseItem {

    @Override
    View getView(LayoutInflater inflater, ViewGroup parent) {
        // attachToRoot is false because the ListView adds the returned row itself.
        View rowView = inflater.inflate(R.layout.bonus_item, parent, false);
        ((TextView) rowView.findViewById(R.id.bonus_text)).setText(String.format(Locale.US,
                "Invite your friends: each friend who signs up from your link gets %d free coins.",
                VersionManager.getInstance().referralBonus));
        return rowView;
    }
}
