/*
 * A tappable settings row holding its Runnable. Unlike a header, its title can be changed after
 * creation, and the new title shows when the list next draws the row.
 */
package com.garmenix.likegram.app.ViewGadgets;

/**
 * A settings entry; its action runs when the row is tapped.
 */
public class SettingsItem extends SettingsRow {

    private final Runnable action;

    public SettingsItem(String title, Runnable action) {
        super(title);
        this.action = action;
    }

    public Runnable getAction() {
        return action;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
