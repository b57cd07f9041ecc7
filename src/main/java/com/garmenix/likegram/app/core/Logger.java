/*
 * Writes an error and its exception to the Android log, tagged with the source class's simple
 * name.
 */
package com.garmenix.likegram.app.core;

import android.util.Log;

public class Logger {
    public static void logError(Class<?> source, String message, Exception e) {
        Log.e(source.getSimpleName(), message, e);
    }
}
