/*
 * RecentAccountsAdapter calls this with the item of the row, for a tap on the row or on its remove
 * button.
 */
package com.garmenix.likegram.app;

import com.garmenix.likegram.app.ViewGadgets.RecentAccountItem;

/**
 * Receives the taps on the rows of the recent accounts list.
 */
public interface RecentAccountListener {

    void onRecentAccountSelected(RecentAccountItem item);

    void onRecentAccountRemoved(RecentAccountItem item);
}
