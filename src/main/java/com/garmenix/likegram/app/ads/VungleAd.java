/*
 * Wraps the Vungle SDK as an AdProvider. The constructor sets up incentivized playback tied to the
 * account's user id and registers this object for SDK events. The SDK's playable-changed callback
 * drives the availability flag that AdManager polls. The end of an ad triggers a reward report and
 * repeated coin syncs, and onDestroy unregisters the listener.
 */
package com.garmenix.likegram.app.ads;

import android.app.Activity;

import com.garmenix.likegram.app.core.Account;
import com.garmenix.likegram.app.managers.EventType;
import com.garmenix.likegram.app.managers.ReportSender;
import com.vungle.publisher.AdConfig;
import com.vungle.publisher.EventListener;
import com.vungle.publisher.VunglePub;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class VungleAd implements AdProvider, EventListener {

  private final Account account;
  private final AdManager manager;
  private final VunglePub vungle;
  /**
   * Set only from onAdPlayableChanged, and stays false until the SDK first reports a playable ad.
   */
  private volatile boolean available = false;

  public VungleAd(Account account, AdManager manager, Activity activity) {
    this.account = account;
    this.manager = manager;
    vungle = VunglePub.getInstance();
    vungle.init(activity, "YOUR_VUNGLE_APP_ID");
    AdConfig config = vungle.getGlobalAdConfig();
    config.setIncentivized(true);
    config.setIncentivizedUserId(account.getUserId());
    config.setSoundEnabled(true);
    vungle.setEventListeners(this);
  }

  @Override
  public void show() {
    // Does not check available; AdManager calls it only after isAvailable returned true.
    vungle.playAd();
  }

  @Override
  public void onResume(Activity activity) {
    vungle.onResume();
  }

  @Override
  public void onPause(Activity activity) {
    vungle.onPause();
  }

  @Override
  public boolean isAvailable() {
    return available;
  }

  @Override
  public int getFlag() {
    // Bit 4 in AdManager's mask, distinct from the other providers' 1 and 2.
    return 4;
  }

  @Override
  public void onDestroy(Activity activity) {
    vungle.removeEventListeners(this);
  }

  @Override
  public void onAdEnd(boolean completedView, boolean isCallToActionClicked) {
    // syncs the coin balance now and another 3 times after a delay
    ReportSender.send(account.getUserId(), EventType.VUNGLE_AD_REWARDED);
    account.syncCoinsAsync();
    // With the immediate sync above, coins sync at 0, 2, 5 and 10 seconds. The delayed syncs share
    // one single-thread executor.
    Runnable runnable = new Runnable() {
      @Override
      public void run() {
        account.syncCoinsAsync();
      }
    };
    ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();
    worker.schedule(runnable, 2, TimeUnit.SECONDS);
    worker.schedule(runnable, 5, TimeUnit.SECONDS);
    worker.schedule(runnable, 10, TimeUnit.SECONDS);
    // The already scheduled syncs still run; the worker thread ends after the last one
    worker.shutdown();
  }

  @Deprecated
  @Override
  public void onVideoView(boolean isCompletedView, int watchedMillis, int videoDurationMillis) {

  }

  @Override
  public void onAdStart() {
    ReportSender.send(account.getUserId(), EventType.VUNGLE_AD_STARTED);
  }

  @Override
  public void onAdUnavailable(String reason) {

  }

  @Override
  public void onAdPlayableChanged(boolean isAdPlayable) {
    available = isAdPlayable;
    // Pushes the change to AdManager, which recomputes its combined flag and notifies its
    // observer.
    manager.refreshAvailability();
  }
}
