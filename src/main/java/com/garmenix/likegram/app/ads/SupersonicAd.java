package com.garmenix.likegram.app.ads;

import android.app.Activity;

import com.garmenix.likegram.app.core.Account;
import com.garmenix.likegram.app.core.StorageUtils;
import com.garmenix.likegram.app.managers.EventType;
import com.garmenix.likegram.app.managers.ReportSender;
import com.supersonic.b.c.g;
import com.supersonic.b.d.i;
import com.supersonic.b.e.n;
import com.supersonic.b.e.p;
import com.supersonic.b.e.q;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Availability is tracked only through SDK callbacks. It starts false until the SDK reports
 * otherwise.
 */
public class SupersonicAd implements AdProvider, n {

  private final Account account;
  private final AdManager manager;
  /**
   * Written by callbacks and read by AdManager, so it is volatile.
   */
  private volatile boolean available = false;
  private final p sdk;

  public SupersonicAd(Account account, AdManager manager, Activity activity) {
    this.account = account;
    this.manager = manager;
    sdk = q.a();
    // The listener is registered before initRewardedVideo, so no callback raised during init is
    // missed.
    sdk.a(this);
    sdk.initRewardedVideo(activity, "YOUR_SUPERSONIC_APP_KEY", account.getUserId() + "x");
  }

  @Override
  public void show() {
    sdk.showRewardedVideo();
  }

  @Override
  public void onResume(Activity activity) {
    if (sdk != null) {
      sdk.onResume(activity);
    }
  }

  // Reward callback: syncs the coin balance a few times after a delay.
  @Override
  public void a(i placement) {
    // No immediate sync happens here. Coins sync at 2, 7 and 15 seconds after the reward, on one
    // single-thread executor.
    Runnable runnable = new Runnable() {
      @Override
      public void run() {
        account.syncCoinsAsync();
      }
    };
    ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();
    worker.schedule(runnable, 2, TimeUnit.SECONDS);
    worker.schedule(runnable, 7, TimeUnit.SECONDS);
    worker.schedule(runnable, 15, TimeUnit.SECONDS);
    // The already scheduled syncs still run; the worker thread ends after the last one
    worker.shutdown();
    ReportSender.send(account.getUserId(), EventType.SUPERSONIC_AD_REWARDED);
  }

  // Availability callback.
  @Override
  public void a(boolean available) {
    StorageUtils.logInfo(getClass(), "Availability changed to " + available);
    // The flag is updated before the refresh, so the manager reads the new value.
    this.available = available;
    manager.refreshAvailability();
  }

  // Error callback that marks the video as unavailable.
  @Override
  public void a_(g errorDescription) {
    // This error callback clears availability. The b_ error callback only reports and leaves the
    // flag as it is.
    available = false;
    manager.refreshAvailability();
  }

  @Override
  public void onPause(Activity activity) {
    if (sdk != null) {
      sdk.onPause(activity);
    }
  }

  @Override
  public boolean isAvailable() {
    return available;
  }

  // Error callback that is only reported.
  @Override
  public void b_(g errorDescription) {
    ReportSender.send(account.getUserId(), EventType.SUPERSONIC_AD_FAILED);
  }

  @Override
  public int getFlag() {
    // Bit 2 in AdManager's mask.
    return 2;
  }

  @Override
  public void onDestroy(Activity activity) {

  }

  @Override
  public void d() {

  }

  // The video started.
  @Override
  public void e() {
    ReportSender.send(account.getUserId(), EventType.SUPERSONIC_AD_STARTED);
  }

  // The video was closed.
  @Override
  public void f() {
    ReportSender.send(account.getUserId(), EventType.SUPERSONIC_AD_CLOSED);
  }
}
