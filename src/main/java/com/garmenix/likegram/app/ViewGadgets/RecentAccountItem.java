/*
 * Holds an account and the picture drawable shown for it. Both are fixed at construction and read
 * by RecentAccountsAdapter.
 */
package com.garmenix.likegram.app.ViewGadgets;

import android.graphics.drawable.Drawable;

import com.garmenix.likegram.app.core.Account;

/**
 * A row of the recent accounts list: the account and its cached picture.
 */
public class RecentAccountItem {

    private final Drawable image;
    private final Account account;

    public RecentAccountItem(Drawable image, Account account) {
        this.image = image;
        this.account = account;
    }

    /**
     * Package-private, because only the adapter reads the picture.
     */
    Drawable getImage() {
        return image;
    }

    public Account getAccount() {
        return account;
    }
}
