/*
 * One lazily created instance posts delayed tasks to a Handler on the main looper, so they run on
 * the UI thread.
 */
package com.garmenix.likegram.app.managers;

import android.os.Handler;
import android.os.Looper;

/**
 * Holds the pending automatic step (auto mode's next like) on the main thread; cancel drops it.
 */
public class AlarmScheduler {

    private static AlarmScheduler instance;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public static synchronized AlarmScheduler getInstance() {
        if (instance == null) {
            instance = new AlarmScheduler();
        }
        return instance;
    }

    public void schedule(Runnable task, long delayMillis) {
        handler.postDelayed(task, delayMillis);
    }

    public void cancel() {
        // Passing null removes every callback and message on this handler, so all tasks scheduled
        // through the instance are dropped, not just one.
        handler.removeCallbacksAndMessages(null);
    }
}
