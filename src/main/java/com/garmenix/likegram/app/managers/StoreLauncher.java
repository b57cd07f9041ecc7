package com.garmenix.likegram.app.managers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.garmenix.likegram.app.LikegramApplication;

/**
 * Tells which store installed the app and opens the app's page there.
 */
public class StoreLauncher {

    private static final String DEFAULT_STORE = "com.android.vending";

    /**
     * True when a store other than the default one installed the app.
     */
    public static boolean isAlternateStore() {
        Context context = LikegramApplication.getContext();
        String installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
        // A null installer counts as the default store, so this is true only for a named installer
        // that differs from DEFAULT_STORE.
        return installer != null && !installer.equals(DEFAULT_STORE);
    }

    public static void openStorePage(Activity activity, String packageName) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
    }
}
