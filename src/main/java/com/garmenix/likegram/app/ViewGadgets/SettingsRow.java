/*
 * Common base holding the title that both row kinds show. The field is protected so that
 * SettingsItem can change it.
 */
package com.garmenix.likegram.app.ViewGadgets;

/**
 * A row of the settings list: a header (TextItem) or an entry with an action (SettingsItem).
 */
public abstract class SettingsRow {

    protected String title;

    SettingsRow(String title) {
        this.title = title;
    }

    String getTitle() {
        return title;
    }
}
