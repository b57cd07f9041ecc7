/*
 * Base of the coin shop rows. PurchaseItemAdapter asks each item for its own view, so a new kind
 * of row only needs a subclass.
 */
package com.garmenix.likegram.app.ViewGadgets;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * A row of the coin shop; each kind of row builds its own view.
 */
public abstract class PurchaseItem {

    abstract View getView(LayoutInflater inflater, ViewGroup parent);
}
