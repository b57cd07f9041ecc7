/*
 * Shows one photo at a time from a PhotoQueue and lets the user like or skip it, then locks Like
 * for a timed break before the next one. process() is the central step: it starts a LikeTask for
 * the current photo when asked, pulls the next photo from the queue and calls refreshPhoto, which
 * either shows the thumbnail and hands control back through setButtonsEnabled or shows a
 * placeholder and a status toast. Auto mode is a lazily built ForegroundTaskRunner with this
 * fragment as its listener; while it runs, setButtonsEnabled calls its start() instead of enabling
 * buttons, and the onTaskReady callback calls process(true, ...) as if Like had been pressed. The
 * queue reports new photos through update(), and photo, photoShown, countingDown and remaining are
 * shared across all these paths.
 */
package com.garmenix.likegram.app.earn;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.cengalabs.flatui.views.FlatButton;
import com.garmenix.likegram.app.LikegramApplication;
import com.garmenix.likegram.app.R;
import com.garmenix.likegram.app.ViewGadgets.SquareImageView;
import com.garmenix.likegram.app.ViewGadgets.Toaster;
import com.garmenix.likegram.app.activities.MainActivity;
import com.garmenix.likegram.app.core.Account;
import com.garmenix.likegram.app.core.DailyLikeResult;
import com.garmenix.likegram.app.core.MediaItem;
import com.garmenix.likegram.app.core.StorageUtils;
import com.garmenix.likegram.app.ads.AdManager;
import com.garmenix.likegram.app.managers.AccountStore;
import com.garmenix.likegram.app.managers.ForegroundTaskRunner;
import com.garmenix.likegram.app.managers.PhotoQueue;
import com.garmenix.likegram.app.managers.TaskListener;
import com.garmenix.likegram.app.managers.VersionManager;
import com.garmenix.likegram.app.network.error.NetworkException;
import com.garmenix.likegram.app.network.response.ResultStatus;

import java.io.IOException;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class EarnFragment extends Fragment implements TaskListener, Observer {

    /**
     * Public static handle to the instance last created or resumed; onCreate and onResume reassign
     * it and nothing here clears it.
     */
    public static EarnFragment instance = null;
    /**
     * True while a loaded thumbnail is on screen; refreshPhoto sets it, process clears it, and the
     * countdown end and toggleAutoButton read it to decide whether Like and Skip come back.
     */
    private boolean photoShown;
    private FlatButton likeButton, skipButton, videoButton, autoButton;
    /**
     * Seconds left in the current break; each tick decrements it, so a finished countdown leaves
     * it at -1.
     */
    private int remaining;
    /**
     * True from startCountdown until the tick that reaches zero; while true,
     * setButtonsEnabled(true, ...) does nothing and toggleAutoButton passes false as setRunning's
     * second argument.
     */
    private boolean countingDown;
    //Auto Like
    private ForegroundTaskRunner autoMode;
    private SquareImageView photoImage;
    private MediaItem photo;
    /**
     * Keeps one tick chain alive: tickCountdown sets it on entry, the scheduled task clears it
     * just before the next tick, and startCountdown resets it.
     */
    private boolean scheduled = false;
    /**
     * Set by checkDailyLike when a DailyLikeTask starts and cleared in that task's onPostExecute.
     */
    private final AtomicBoolean dailyLikeRunning = new AtomicBoolean(false);
    private PhotoQueue photoLoader;
    /**
     * refreshPhoto shows its status toasts only while this is true; the logout redirect happens
     * either way.
     */
    public boolean visible = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StorageUtils.logInfo(getClass(), "EarnFragment:" + this.toString() + " onCreate");
        this.photoShown = false;
        this.countingDown = false;
        instance = this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container,
                savedInstanceState);

        // attachToRoot is false because the framework attaches the returned view itself.
        View rootView = inflater.inflate(R.layout.fragment_earn,
                container, false);
        if (rootView != null) {
            photoImage = rootView.findViewById(R.id.imageView);
            likeButton = rootView.findViewById(R.id.like_button);
            skipButton = rootView.findViewById(R.id.skip_button);
            videoButton = rootView.findViewById(R.id.video_button);
            autoButton = rootView.findViewById(R.id.auto_button);
        }

        // Like starts disabled and Skip enabled unless auto mode is running; no countdown starts.
        // This call also creates the auto-mode runner.
        this.setButtonsEnabled(false, false);
        updateVideoButton();
        updateAutoButton();
        // Builds the queue and registers this fragment as its observer early, so update() can
        // deliver the first photo; the return value is not needed here.
        photoLoader();
        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        this.visible = false;
        StorageUtils.logInfo(getClass(), "EarnFragment:" + this.toString() + " onPause");
    }

    @Override
    public void onResume() {
        super.onResume();
        this.visible = true;
        StorageUtils.logInfo(getClass(), "EarnFragment:" + this.toString() + " onResume");
        instance = this;
        // Every resume asks for the daily like; checkDailyLike ignores the request while one is
        // still in flight.
        checkDailyLike();
    }

    public void checkDailyLike() {
        // Only one daily like request at a time; the task clears the flag when done
        if (dailyLikeRunning.compareAndSet(false, true))
            new DailyLikeTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        this.visible = isVisibleToUser;
        // Redraws only when a photo is already held, so becoming visible with no photo does not
        // trigger placeholders or toasts here.
        if ((photo != null) && (getActivity() != null)) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    refreshPhoto();
                }
            });
        }
    }

    /**
     * The new running state is the negation of the current one. After turning auto mode off, a
     * shown photo gets Like and Skip back (unless a countdown is running), and with no photo Like
     * stays off and Skip on.
     */
    public void toggleAutoButton(View view) {
        boolean newState = !autoMode().isRunning();
        autoMode().setRunning(newState, !countingDown);
        updateAutoButton();
        if (newState) {
            // An empty stored value means the explanation was never shown; storing "1" after the
            // dialog makes it appear only once, and only if an activity was attached.
            if (StorageUtils.getPreference("showShownAutomodeFAQ").length() == 0) {
                if (getActivity() != null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage("Auto mode helps you earn coins faster. You can even watch the great short videos and like photos at the same time!");
                    builder.setTitle("Tell me more about Auto Mode?");
                    builder.setPositiveButton("OK", null);
                    builder.show();
                    StorageUtils.setPreference("showShownAutomodeFAQ", "1");
                }
            }
        }
        if (photoShown && !newState)
            setButtonsEnabled(true, false);
        if (!photoShown && !newState)
            setButtonsEnabled(false, false);
    }

    /**
     * With enabled true it does nothing during a countdown, and in auto mode it keeps both buttons
     * off and starts the runner instead of handing control to the user. With enabled false, Like
     * is always off, Skip is on only outside auto mode, and shouldCountdown starts the break.
     */
    private void setButtonsEnabled(boolean enabled, boolean shouldCountdown) {
        if (enabled) {
            if (!countingDown) {
                if (autoMode().isRunning()) {
                    StorageUtils.logInfo(getClass(), "Calling foregroundTaskExecutionComplete");
                    likeButton.setEnabled(false);
                    skipButton.setEnabled(false);
                    autoMode().start();
                } else {
                    likeButton.setEnabled(true);
                    skipButton.setEnabled(true);
                }
            }
        } else {
            likeButton.setEnabled(false);
            skipButton.setEnabled(true);
            if (autoMode().isRunning()) {
                skipButton.setEnabled(false);
            }
            if (shouldCountdown)
                startCountdown();
        }
    }

    /**
     * Synchronized so concurrent callers share one cached queue, which also means the observer is
     * registered once; with no account it returns null and tries again on the next call.
     */
    private synchronized PhotoQueue photoLoader() {
        if (photoLoader != null) {
            return photoLoader;
        }
        Account account = AccountStore.getCurrentOrLogIn(Account.fromFragment(this), getActivity());
        if (account == null)
            return null;
        photoLoader = new PhotoQueue(account);
        photoLoader.addObserver(this);
        return photoLoader;
    }

    /**
     * Synchronized lazy creation, so every caller shares one runner whose listener is this
     * fragment.
     */
    private synchronized ForegroundTaskRunner autoMode() {
        if (autoMode != null) {
            return autoMode;
        }
        autoMode = new ForegroundTaskRunner(this);
        return autoMode;
    }

    /**
     * The break length comes from VersionManager: autoLikeBreakTime in auto mode, likeBreakTime
     * otherwise. Clearing scheduled lets the first tick run at once.
     */
    private void startCountdown() {
        this.countingDown = true;
        if (autoMode().isRunning())
            remaining = VersionManager.getInstance().autoLikeBreakTime;
        else
            remaining = VersionManager.getInstance().likeBreakTime;
        scheduled = false;
        tickCountdown();

    }

    /**
     * Shows the seconds left and reschedules itself one second later until remaining drops below
     * zero. With remaining 3, the label reads 3, 2, 1, and the fourth tick, about 3 seconds in,
     * restores the label and clears countingDown. Starting at 0 finishes on the first tick.
     */
    private void tickCountdown() {
        // A call while a tick is already pending returns here, so only the scheduled task
        // continues the chain.
        if (scheduled)
            return;
        scheduled = true;
        // With no activity attached, the chain stops here with scheduled and countingDown both
        // still true, so buttons stay as they are until startCountdown runs again.
        Activity activity = getActivity();
        if (activity != null) {
            StorageUtils.logInfo(getClass(), "Running likeButtonBreakDown with remaining:" + remaining);
            if (remaining > 0) {
                // Copied into a final local because remaining is decremented before the posted
                // label update runs.
                final int left = remaining;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        likeButton.setText(String.format(Locale.US, "Wait...%d", left));
                    }
                });
            }
            if (remaining <= 0) {
                this.countingDown = false;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        likeButton.setText("Like        + 1 Coin");
                        // Hands control back through setButtonsEnabled, which in auto mode
                        // restarts the runner rather than enabling the buttons.
                        if (photoShown)
                            setButtonsEnabled(true, false);
                    }
                });
            }
            remaining--;
            if (remaining >= 0) {
                StorageUtils.logInfo(getClass(), "Scheduling likeButtonBreakDown");
                Runnable task = new Runnable() {
                    public void run() {
                        scheduled = false;
                        tickCountdown();
                    }
                };
                // Each tick gets a fresh single-thread executor for the one-second delay; the next
                // tick runs on that worker thread, which is why every view change above is posted
                // with runOnUiThread.
                ScheduledExecutorService worker =
                        Executors.newSingleThreadScheduledExecutor();
                worker.schedule(task, 1, TimeUnit.SECONDS);
                // The already scheduled tick still runs; the worker thread ends afterwards
                worker.shutdown();
            }
        }
    }

    /**
     * Touches views, and every caller shown reaches it on the UI thread.
     */
    private void refreshPhoto() {
        // Clears any earlier status toast before deciding what to show now.
        Toaster.dismiss();
        if (photo != null) {
            photoImage.setImageDrawable(photo.getThumbnail());
            photoShown = true;
            setButtonsEnabled(true, false);
        } else {
            showPlaceholder();
            PhotoQueue photoLoader = photoLoader();
            if (photoLoader != null) {
                // NEED_LOG_OUT redirects to login even when the fragment is hidden; the other
                // listed statuses only toast while visible, and any other status does nothing.
                switch (photoLoader.getStatus()) {
                    case SUCCESS_HAS_MORE:
                        if (this.visible)
                            Toaster.showTimed("Loading photos...", getActivity(), 30, true);
                        break;
                    case SUCCESS_NO_MORE:
                        if (this.visible)
                            Toaster.showTimed("No photos available, refreshing again shortly", getActivity(), 5000, true);
                        break;
                    case INSTAGRAM_LIMIT:
                        if (this.visible)
                            Toaster.show("You have reached the limit imposed by Instagram. Please try again after an hour, or buy more coins.", getActivity());
                        break;
                    case NEED_LOG_OUT:
                        AccountStore.redirectToLogin(getActivity(), false);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Uses the application's resources, so no attached activity is needed; returns silently when
     * resources are null.
     */
    private void showPlaceholder() {
        Resources res = LikegramApplication.getInstance().getResources();
        if (res == null) {
            return;
        }
        photoImage.setImageDrawable(res.getDrawable(R.drawable.blank));
    }

    /**
     * Besides theme and label, it keeps the screen on with FLAG_KEEP_SCREEN_ON while auto mode
     * runs and clears the flag when it stops.
     */
    private void updateAutoButton() {
        Resources res = LikegramApplication.getInstance().getResources();
        if (res == null) {
            return;
        }

        if (autoMode().isRunning()) {
            autoButton.getAttributes().setTheme(R.array.dark, res);
            autoButton.setText("Auto: ON");
            if (getActivity() != null)
                getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            autoButton.getAttributes().setTheme(R.array.snow, res);
            autoButton.setText("Auto: OFF");
            if (getActivity() != null)
                getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * Called with true for Like and false for Skip. The like is started with the current photo's
     * media id before the next photo replaces it.
     */
    public void process(Boolean shouldLike, final Account account) {
        StorageUtils.logInfo(getClass(), "EarnFragment:" + this.toString() + " process");
        // Cleared first so a countdown that ends before the next photo is shown does not re-enable
        // the buttons.
        photoShown = false;
        if (photo != null) {
            // With shouldLike true this disables Like and starts the break; with false (a skip)
            // Like is disabled with no break. When photo is null, neither happens and only a new
            // photo is requested.
            setButtonsEnabled(false, shouldLike);
            if (shouldLike)
                new LikeTask(account).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, photo.getMediaId());
        }

        PhotoQueue photoLoader = photoLoader();
        if (photoLoader != null)
            this.photo = photoLoader.nextPhoto();
        refreshPhoto();
    }

    /**
     * Only works under MainActivity; the button is hidden when no video is available, and
     * getVideoCoinCount() is shown as the coin count.
     */
    public void updateVideoButton() {
        Activity activity = getActivity();

        if (activity != null) {
            if (!(activity instanceof MainActivity))
                return;
        } else {
            return;
        }

        // The ad controller comes from MainActivity; availability is checked inside the posted
        // runnable, so the button reflects the state when the UI thread runs it.
        final AdManager ads = ((MainActivity) activity).getWatchController();
        if (getActivity() != null) {
            if (videoButton != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (ads.isAvailable()) {
                            videoButton.setVisibility(View.VISIBLE);
                            videoButton.setText(String.format(Locale.ENGLISH, "Watch a short video for %d free coins", ads.getVideoCoinCount()));
                        } else {
                            videoButton.setVisibility(View.INVISIBLE);
                        }
                    }
                });
            }
        }
    }

    @Override
    public void onTaskReady() {
        StorageUtils.logInfo(getClass(), "in executeForegroundAutomationTask");
        final Account account = AccountStore.getCurrentOrLogIn(Account.fromFragment(this), getActivity());
        if (account != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    process(true, account);
                }
            });
        }
    }

    @Override
    public void update(Observable observable, Object data) {
        if (photo == null && getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    PhotoQueue photoLoader = photoLoader();
                    if (photoLoader != null)
                        photo = photoLoader.nextPhoto();
                    refreshPhoto();
                }
            });
        }
    }

    /**
     * Likes one media id in the background. The Boolean result is false only after a
     * NetworkException, which also removes the account and leads to a login redirect; an
     * IOException keeps OTHER_FAILURE and shows "No connection available".
     */
    public class LikeTask extends AsyncTask<String, Void, Boolean> {
        private final Account account;
        /**
         * Starts as OTHER_FAILURE, so that is the status reported unless like() returns one.
         */
        private ResultStatus error = ResultStatus.OTHER_FAILURE;

        public LikeTask(Account account) {
            this.account = account;
        }

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                // params[0] is the media id passed by process.
                this.error = account.like(params[0]);
            } catch (NetworkException e) {
                AccountStore.removeAccount(this.account);
                return false;
            } catch (IOException e) {
                this.error = ResultStatus.OTHER_FAILURE;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (!result) {
                AccountStore.redirectToLogin(getActivity(), false);
                return;
            }
            // Any status not listed, such as a success, shows nothing.
            switch (error) {
                case RATE_LIMITED:
                    Toaster.show("You have reached the limit imposed by Instagram. Please try again after an hour, or buy more coins.", getActivity());
                    break;
                case ACCOUNT_ERROR:
                    Toaster.show("Something is wrong with your account. Please log in from Instagram.", getActivity());
                    break;
                case NEED_RELOGIN:
                    AccountStore.redirectToLogin(getActivity(), false);
                    break;
                case OTHER_FAILURE:
                    Toaster.show("No connection available", getActivity());
                    break;
                default:
                    break;
            }
        }
    }

    private class DailyLikeTask extends AsyncTask<Void, Void, DailyLikeResult> {

        @Override
        protected DailyLikeResult doInBackground(Void... params) {
            // Reads the account straight from the fragment rather than through AccountStore; a
            // null account gives DailyLikeResultError, which onPostExecute ignores.
            Account account = Account.fromFragment(EarnFragment.this);
            if (account == null)
                return DailyLikeResult.DailyLikeResultError;
            DailyLikeResult result;
            try {
                result = account.dailyLike();
            } catch (NetworkException e) {
                AccountStore.removeAccount(account);
                // The account is removed, and this result makes onPostExecute send the user to
                // login.
                result = DailyLikeResult.DailyLikeResultShouldLogout;
            }
            return result;
        }

        @Override
        protected void onPostExecute(DailyLikeResult result) {
            // Cleared before the activity check, so a later checkDailyLike can start a new task
            // even when this one finished while detached.
            dailyLikeRunning.set(false);
            if (getActivity() == null)
                return;
            switch (result) {
                case DailyLikeResultSuccess:
                case DailyLikeResultGetCoinInstead: {
                    StorageUtils.logInfo(getClass(), "User completed resolving dailyLike and is read to display the message");
                    String resultString;
                    // The success text fills in the two VersionManager counts; the other case
                    // reports a fixed 20 coins.
                    if (result == DailyLikeResult.DailyLikeResultSuccess)
                        resultString = String.format(Locale.ENGLISH, "Thank you for using %s today. You will receive %d likes on your %d most recent photos. Enjoy.", LikegramApplication.getAppName(), VersionManager.getInstance().dailyPhotoLikeCount, VersionManager.getInstance().dailyLikePhotoCount);
                    else
                        resultString = String.format(Locale.ENGLISH, "Thank you for using %s today. Because you turned privacy on, you have received %d coins. Enjoy.", LikegramApplication.getAppName(), 20);
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage(resultString);
                    builder.setTitle("Congratulations");
                    builder.setPositiveButton("OK", null);
                    builder.show();
                }
                break;
                case DailyLikeResultShouldLogout:
                    AccountStore.redirectToLogin(getActivity(), false);
                    break;
                default:
                    break;
            }
        }
    }


}
