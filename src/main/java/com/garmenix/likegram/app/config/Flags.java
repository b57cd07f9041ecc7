/*
 * Two static checks: one tests the debuggable bit in the installed application's flags, and the
 * other inverts a switch from the config VersionManager has loaded.
 */
package com.garmenix.likegram.app.config;

import android.content.pm.ApplicationInfo;

import com.garmenix.likegram.app.LikegramApplication;
import com.garmenix.likegram.app.managers.VersionManager;

/**
 * Switches derived from the build and the server's config.
 */
public class Flags {

    /**
     * A debuggable build is a test build.
     */
    public static boolean isTestMode() {
        // Masks out FLAG_DEBUGGABLE alone, so no other flag affects the result.
        return (LikegramApplication.getContext().getApplicationInfo().flags
                & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /**
     * The server's config turns off what is installed outside the stores (its "ap" key).
     */
    public static boolean isPremiumBlocked() {
        return !VersionManager.getInstance().apEnabled;
    }
}
