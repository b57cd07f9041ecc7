/*
 * Drives auto mode through AlarmScheduler. start() queues a single step one second out, and the
 * step calls the listener only if the runner is still on. The listener therefore has to call
 * start() again to keep the chain going.
 */
package com.garmenix.likegram.app.managers;

/**
 * Auto mode: while running, each start() asks the listener for the next step shortly after.
 */
public class ForegroundTaskRunner {

    private static final long STEP_DELAY_MS = 1000;

    private final TaskListener listener;
    private volatile boolean running = false;

    public ForegroundTaskRunner(TaskListener listener) {
        this.listener = listener;
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * Turning it on with startNow takes the first step at once; turning it off drops the pending
     * step.
     */
    public void setRunning(boolean running, boolean startNow) {
        this.running = running;
        // cancel empties the shared AlarmScheduler, dropping every task queued there. Turning the
        // runner on without startNow schedules nothing until the next start().
        if (!running) {
            AlarmScheduler.getInstance().cancel();
        } else if (startNow) {
            start();
        }
    }

    public void start() {
        AlarmScheduler.getInstance().schedule(new Runnable() {
            @Override
            public void run() {
                if (running) {
                    listener.onTaskReady();
                }
            }
        }, STEP_DELAY_MS);
    }
}
