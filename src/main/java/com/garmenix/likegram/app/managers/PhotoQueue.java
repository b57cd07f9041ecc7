/*
 * Holds one account's queue of photos to like and refills it on AsyncTask's thread pool. load asks
 * the server, preloads each new photo's thumbnail, appends the photos under the object lock, sets
 * the status and notifies observers from that pool thread. An empty result, a failed request or a
 * rate limit schedules another fetch on the main looper after three seconds. NEED_LOG_OUT stops
 * refetching.
 */
package com.garmenix.likegram.app.managers;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.garmenix.likegram.app.core.Account;
import com.garmenix.likegram.app.core.MediaItem;
import com.garmenix.likegram.app.network.api.message.ResultListMessage;
import com.garmenix.likegram.app.network.error.NetworkException;
import com.garmenix.likegram.app.network.response.ActionPayload;
import com.garmenix.likegram.app.network.response.ErrorCode;

import java.io.IOException;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The photos to like, fetched from the server in the background with their thumbnails loaded.
 * Observers hear each fetch's end. An empty answer, a rate limit, or none, is fetched again
 * shortly.
 */
public class PhotoQueue extends java.util.Observable {

    public enum Status {
        SUCCESS_HAS_MORE,
        SUCCESS_NO_MORE,
        INSTAGRAM_LIMIT,
        NEED_LOG_OUT
    }

    private static final long REFETCH_DELAY_MS = 3000;

    private final Account account;
    private final LinkedList<MediaItem> photos = new LinkedList<>();
    // a photo is handed out once
    private final Set<String> seenIds = new HashSet<>();
    /**
     * Set while a load is in flight, so calls from nextPhoto, the constructor and delayed
     * refetches never start two loads. seenIds relies on this, since only load touches it.
     */
    private final AtomicBoolean fetching = new AtomicBoolean(false);
    private final Handler handler = new Handler(Looper.getMainLooper());
    private volatile Status status = Status.SUCCESS_HAS_MORE;

    public PhotoQueue(Account account) {
        this.account = account;
        // started from the main thread's queue, so the creator's observer is added before the
        // first fetch can end and report
        handler.post(new Runnable() {
            @Override
            public void run() {
                fetch();
            }
        });
    }

    public Status getStatus() {
        return status;
    }

    /**
     * The next photo, or null while none is there; taking the last one fetches more.
     */
    public synchronized MediaItem nextPhoto() {
        // Polling an empty queue gives null without fetching. Refills then come only from a
        // running load or a delayed refetch.
        MediaItem photo = photos.poll();
        if (photo != null && photos.isEmpty()) {
            fetch();
        }
        return photo;
    }

    private void fetch() {
        if (!fetching.compareAndSet(false, true)) {
            return;
        }
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                load();
            }
        });
    }

    private void load() {
        try {
            ResultListMessage reply = account.fetchLikeQueue();
            if (reply.getStatus() == ErrorCode.RATE_LIMITED) {
                status = Status.INSTAGRAM_LIMIT;
            } else {
                LinkedList<MediaItem> fresh = new LinkedList<>();
                for (ActionPayload payload : reply.getResults()) {
                    // Set.add returns false for an id handed out before, so the server's repeats
                    // are dropped without a download.
                    if (seenIds.add(payload.getId())) {
                        MediaItem photo = new MediaItem(payload);
                        // Runs cache or network I/O on this pool thread, so photos enter the queue
                        // with their thumbnails ready.
                        photo.preload();
                        fresh.add(photo);
                    }
                }
                synchronized (this) {
                    photos.addAll(fresh);
                    // SUCCESS_NO_MORE means the queue is still empty after this load, for example
                    // when every returned id had already been seen.
                    status = photos.isEmpty() ? Status.SUCCESS_NO_MORE : Status.SUCCESS_HAS_MORE;
                }
            }
        } catch (NetworkException e) {
            status = Status.NEED_LOG_OUT;
        } catch (IOException e) {
            // Any other I/O failure is reported as an empty result, which schedules a refetch.
            status = Status.SUCCESS_NO_MORE;
        }
        // Cleared before the delayed refetch is posted, so that fetch is not turned away as a
        // duplicate.
        fetching.set(false);
        if (status == Status.SUCCESS_NO_MORE || status == Status.INSTAGRAM_LIMIT) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    fetch();
                }
            }, REFETCH_DELAY_MS);
        }
        // Without setChanged, notifyObservers would do nothing. Observers run on the pool thread,
        // not the main one.
        setChanged();
        notifyObservers();
    }
}
