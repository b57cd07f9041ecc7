/*
 * A header row with only a title; SettingsAdapter disables these rows.
 */
package com.garmenix.likegram.app.ViewGadgets;

/**
 * A section header of the settings list.
 */
public class TextItem extends SettingsRow {

    public TextItem(String title) {
        super(title);
    }
}
