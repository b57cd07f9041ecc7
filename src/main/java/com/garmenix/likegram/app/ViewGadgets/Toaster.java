/*
 * Keeps one static Toast, the CountDownTimer that repeats a timed Toast, and one ProgressDialog,
 * all touched only on the main thread through runOnUiThread. show and showTimed store the Toast
 * they make, so that cancel can stop both the timer and the Toast; cancel runs on replace or
 * through dismiss. showProgress closes the current dialog before it opens the next one.
 * showMessage and showSuccess both end in show.
 */
package com.garmenix.likegram.app.ViewGadgets;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Short messages (Toasts) and the one progress dialog of the app. Every call may come from any
 * thread and with a null activity; the work is done on the UI thread, and nothing is shown
 * without an activity. The message on screen is kept so dismiss() can take it away.
 */
public class Toaster {

    /**
     * Only the latest toast is held. An earlier one shown without replace keeps showing and is out
     * of reach of cancel.
     */
    private static Toast toast = null;
    /**
     * Set only by showTimed and cleared by cancel. While it runs, it shows its toast again every
     * second.
     */
    private static CountDownTimer timer = null;
    private static ProgressDialog progressDialog = null;

    // runs the task right away on the UI thread, otherwise posts it there
    private static void runOnUiThread(Runnable task) {
        // On the main thread the task runs in place, in order with the code around the call. A new
        // Handler on the main looper posts from any other thread.
        if (Looper.myLooper() == Looper.getMainLooper())
            task.run();
        else
            new Handler(Looper.getMainLooper()).post(task);
    }

    public static void show(String text, Activity activity) {
        show(text, activity, true);
    }

    /**
     * With replace set, the message on screen is taken away before this one shows.
     */
    public static void show(final String text, final Activity activity, final boolean replace) {
        if (activity == null)
            return;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (replace)
                    cancel();
                // Stored so that a later replace or dismiss can cancel it.
                toast = Toast.makeText(activity, text, Toast.LENGTH_LONG);
                toast.show();
            }
        });
    }

    public static void showMessage(String text, Activity activity) {
        show(text, activity, true);
    }

    public static void showMessage(String text, Activity activity, boolean replace) {
        show(text, activity, replace);
    }

    public static void showSuccess(String text, Activity activity) {
        show(text, activity, true);
    }

    /**
     * Shows the message for the given time, shown again every second until the time is up. Below
     * 1000 the time is read as seconds, from 1000 on as milliseconds (callers pass 30 and 5000).
     */
    public static void showTimed(final String text, final Activity activity, int time, final boolean replace) {
        if (activity == null)
            return;
        // For example, 30 gives 30000 ms and 5000 stays 5000 ms, while 999 gives 999000 ms. The
        // multiplication is done in long, so it can't overflow an int.
        final long millis = time < 1000 ? time * 1000L : time;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (replace)
                    cancel();
                // The timer captures this local variable, so it keeps showing, and finally
                // cancels, this toast even after the field points at another.
                final Toast shown = Toast.makeText(activity, text, Toast.LENGTH_SHORT);
                toast = shown;
                // Ticks every 1000 ms. A short toast shown again each second stays on screen for
                // the whole time, where LENGTH_SHORT alone lasts only a couple of seconds.
                timer = new CountDownTimer(millis, 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        shown.show();
                    }

                    @Override
                    public void onFinish() {
                        shown.cancel();
                    }
                };
                shown.show();
                timer.start();
            }
        });
    }

    public static void dismiss() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                cancel();
            }
        });
    }

    // must run on the UI thread
    private static void cancel() {
        // The timer is stopped first, so no later tick can show the toast again after it has been
        // cancelled.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (toast != null) {
            toast.cancel();
            toast = null;
        }
    }

    public static void showProgress(final String text, final Activity activity, final boolean cancelable) {
        if (activity == null)
            return;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // No dialog is opened for an activity that is finishing, because its window is
                // about to go away.
                if (activity.isFinishing())
                    return;
                // Only one dialog exists at a time. The previous one is dismissed first, even if
                // it belongs to another activity.
                closeProgress();
                progressDialog = new ProgressDialog(activity);
                progressDialog.setMessage(text);
                // When cancelable is false, the back button does not close the dialog; only
                // dismissProgress or a later showProgress does.
                progressDialog.setCancelable(cancelable);
                progressDialog.show();
            }
        });
    }

    public static void dismissProgress() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                closeProgress();
            }
        });
    }

    // must run on the UI thread
    private static void closeProgress() {
        if (progressDialog == null)
            return;
        try {
            progressDialog.dismiss();
        } catch (IllegalArgumentException e) {
            // the activity of the dialog is already gone
        }
        // Cleared even when dismiss threw, so the next call doesn't touch the dead dialog again.
        progressDialog = null;
    }
}
