/*
 * Has a single method with no arguments and no result, so a listener must fetch whatever state it
 * needs itself.
 */
package com.garmenix.likegram.app.managers;

/**
 * Told by ForegroundTaskRunner when the next automatic step is due.
 */
public interface TaskListener {
    void onTaskReady();
}
