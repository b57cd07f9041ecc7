/*
 * Wraps the app's private "likegram" SharedPreferences as string key-value pairs. Decoded images
 * are kept as PNG files in the app cache directory, keyed by a hash of their URL, and info
 * messages go to the Android log. Callers such as MediaItem write with saveImage and read back
 * with loadImage, which signals a miss by throwing.
 */
package com.garmenix.likegram.app.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.garmenix.likegram.app.LikegramApplication;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The app's preferences, its image cache (one file an image URL, in the cache folder) and its log.
 */
public class StorageUtils {

    private static SharedPreferences preferences() {
        return LikegramApplication.getContext().getSharedPreferences("likegram", Context.MODE_PRIVATE);
    }

    /**
     * Gives "" for a key that was never set.
     */
    public static String getPreference(String key) {
        return preferences().getString(key, "");
    }

    public static void setPreference(String key, String value) {
        // commit writes on the calling thread before returning, and its boolean result is ignored.
        preferences().edit().putString(key, value).commit();
    }

    private static File cacheFile(String url) {
        // The name is the URL's hashCode in hex, in two's complement for negatives: a hashCode of
        // -1 gives img-ffffffff.png.
        return new File(LikegramApplication.getContext().getCacheDir(),
                "img-" + Integer.toHexString(url.hashCode()) + ".png");
    }

    /**
     * Throws IOException when the image of that URL isn't cached.
     */
    public static Drawable loadImage(String url) throws IOException {
        File file = cacheFile(url);
        // A missing file and a file that won't decode both lead to the same FileNotFoundException
        // below.
        Bitmap bitmap = file.isFile() ? BitmapFactory.decodeFile(file.getPath()) : null;
        Drawable image = bitmap == null ? null
                : new BitmapDrawable(LikegramApplication.getContext().getResources(), bitmap);
        if (image == null) {
            throw new FileNotFoundException(url);
        }
        return image;
    }

    /**
     * Caches a bitmap image under its URL; anything else (a failed download) is not cached.
     */
    public static void saveImage(Drawable image, String url) {
        if (!(image instanceof BitmapDrawable)) {
            return;
        }
        try {
            // The finally closes the stream even when compress throws. Failures in opening,
            // writing or closing are logged, not thrown.
            FileOutputStream out = new FileOutputStream(cacheFile(url));
            try {
                ((BitmapDrawable) image).getBitmap().compress(Bitmap.CompressFormat.PNG, 100, out);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            Logger.logError(StorageUtils.class, "Saving image " + url, e);
        }
    }

    public static void logInfo(Class<?> source, String message) {
        Log.i(source.getSimpleName(), message);
    }
}
