/*
 * Keeps the single Application object in a static field when the platform creates it, so code
 * without a context of its own can reach the application context and the app label through static
 * calls. These calls read that field, so they must come after onCreate has run.
 */
package com.garmenix.likegram.app;

import android.app.Application;
import android.content.Context;

/**
 * The application object; gives the rest of the app its context.
 */
public class LikegramApplication extends Application {

    private static LikegramApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static LikegramApplication getInstance() {
        return instance;
    }

    public static Context getContext() {
        return instance.getApplicationContext();
    }

    public static Context getAppContext() {
        return getContext();
    }

    public static String getAppName() {
        // The label is the application's manifest label, loaded through the package manager.
        return instance.getApplicationInfo().loadLabel(instance.getPackageManager()).toString();
    }
}
