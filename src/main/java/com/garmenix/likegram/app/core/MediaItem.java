/*
 * Wraps one server payload as a photo whose thumbnail comes from the disk cache through
 * StorageUtils, or else from an HTTP download. preload is the usual entry point: it tries the
 * cache, else downloads through getThumbnail and writes the result back. The thumbnail field is
 * shared between threads, so it is volatile, and the download is guarded by the object's lock.
 */
package com.garmenix.likegram.app.core;

import android.graphics.drawable.Drawable;

import com.garmenix.likegram.app.network.request.HttpClient;
import com.garmenix.likegram.app.network.response.ActionPayload;
import com.garmenix.likegram.app.network.response.ActionRequest;

import java.io.ByteArrayInputStream;
import java.io.IOException;

/**
 * A photo with its thumbnail, which is downloaded on first use and can be cached. Sorts newest
 * first.
 */
public class MediaItem implements Comparable<MediaItem> {

    private final ActionRequest media;
    private volatile Drawable thumbnail;

    public MediaItem(ActionPayload payload) {
        media = new ActionRequest(0, payload, 0, 0);
    }

    /**
     * Returns null when the image can't be had.
     */
    public static Drawable downloadDrawable(String url) {
        // A failed request and bytes that Drawable can't decode both end in null, but only the
        // first is logged.
        try {
            byte[] bytes = new HttpClient().get(url).getBytes();
            return Drawable.createFromStream(new ByteArrayInputStream(bytes), url);
        } catch (IOException e) {
            Logger.logError(MediaItem.class, "Downloading " + url, e);
            return null;
        }
    }

    public String getMediaId() {
        return media.getPayload().getId();
    }

    public ActionRequest getMedia() {
        return media;
    }

    private String getUrl() {
        return media.getPayload().getImageUrl();
    }

    /**
     * Synchronized so that two threads asking at once start only one download. A null result is
     * not remembered, so the next call tries again.
     */
    public synchronized Drawable getThumbnail() {
        if (thumbnail == null) {
            thumbnail = downloadDrawable(getUrl());
        }
        return thumbnail;
    }

    public void setThumbnail(Drawable thumbnail) {
        this.thumbnail = thumbnail;
    }

    public boolean hasThumbnail() {
        return thumbnail != null;
    }

    public boolean loadFromCache() {
        try {
            thumbnail = StorageUtils.loadImage(getUrl());
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public void saveToCache() {
        StorageUtils.saveImage(thumbnail, getUrl());
    }

    /**
     * Loads the thumbnail from the cache, or downloads and caches it.
     */
    public void preload() {
        // On a cache miss the download's result is saved. saveImage skips a null drawable, so a
        // failed download leaves no file.
        if (!loadFromCache()) {
            getThumbnail();
            saveToCache();
        }
    }

    public int compareById(MediaItem other) {
        // Both ids must parse as a long, or Long.parseLong throws NumberFormatException.
        return Long.compare(Long.parseLong(getMediaId()), Long.parseLong(other.getMediaId()));
    }

    @Override
    public int compareTo(MediaItem other) {
        // The comparison is reversed: for ids 5 and 9, item5.compareTo(item9) is Long.compare(9,
        // 5) = 1, so the item with id 9 sorts first.
        return other.compareById(this);
    }
}
