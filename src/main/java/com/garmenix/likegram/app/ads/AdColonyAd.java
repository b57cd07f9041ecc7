package com.garmenix.likegram.app.ads;

import android.app.Activity;

import com.adcolony.sdk.b_2;
import com.adcolony.sdk.g;
import com.adcolony.sdk.h;
import com.adcolony.sdk.o;
import com.adcolony.sdk.p;
import com.adcolony.sdk.q;
import com.garmenix.likegram.app.core.Account;
import com.garmenix.likegram.app.managers.EventType;
import com.garmenix.likegram.app.managers.ReportSender;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Loaded ads wait in a queue, and the provider counts as available exactly while the queue is
 * non-empty. Its bit in AdManager's mask is 1.
 */
public class AdColonyAd extends h implements p, AdProvider {

  final private Account account;
  final private AdManager manager;
  /**
   * A ConcurrentLinkedQueue lets the SDK callbacks and show() add, remove and peek without
   * locking.
   */
  private Queue<g> queue = new ConcurrentLinkedQueue<g>();

  public AdColonyAd(Account account, AdManager manager, Activity activity) {
    this.account = account;
    this.manager = manager;
    com.adcolony.sdk.d appOptions = new com.adcolony.sdk.d().a(account.getUserId());
    b_2.a(activity, appOptions, "YOUR_ADCOLONY_APP_ID", "YOUR_ADCOLONY_ZONE_ID");
    b_2.a(this);
  }

  private void requestAd() {
    b_2.a("YOUR_ADCOLONY_ZONE_ID", this, (new com.adcolony.sdk.c_2()).a(true).b(true));
  }

  private void enqueue(g ad) {
    queue.offer(ad);
    manager.refreshAvailability();
  }

  /**
   * The next ad is requested before the manager refreshes, so the refresh already sees the queue
   * without this ad.
   */
  private void removeAd(g ad) {
    queue.remove(ad);
    requestAd();
    manager.refreshAvailability();
  }

  @Override
  public void show() {
    // peek leaves the ad queued; it leaves the queue only when b or d runs. With an empty queue,
    // nothing happens.
    g ad = queue.peek();
    if (ad != null ) {
      ad.a();
    }
  }

  @Override
  public void onResume(Activity activity) {
    // Requests only when nothing is queued, so resuming with a loaded ad does not start another
    // request.
    if (queue.isEmpty()) {
      requestAd();
    }
  }

  // A loaded ad is queued until it is shown.
  @Override
  public void a(g ad) {
    enqueue(ad);
  }

  // Reward callback: syncs the coin balance and reports the reward.
  @Override
  public void a(o reward) {
    if (account != null) {
      account.syncCoinsAsync();
      ReportSender.send(account.getUserId(), EventType.ADCOLONY_AD_REWARDED);
    }
  }

  // Failed request for the zone.
  @Override
  public void a(q zone) {
    ReportSender.send(account.getUserId(), EventType.ADCOLONY_AD_FAILED);
  }

  @Override
  public void onPause(Activity activity) {

  }

  // The ad started playing: drop it from the queue and request the next one.
  @Override
  public void b(g ad) {
    removeAd(ad);
    ReportSender.send(account.getUserId(), EventType.ADCOLONY_AD_STARTED);
  }

  @Override
  public boolean isAvailable() {
    return !queue.isEmpty();
  }

  @Override
  public int getFlag() {
    // Bit 1 differs from Supersonic (2) and Vungle (4), so each provider owns one bit of the mask.
    return 1;
  }

  @Override
  public void onDestroy(Activity activity) {

  }

  // The ad was closed.
  @Override
  public void c(g ad) {
    ReportSender.send(account.getUserId(), EventType.ADCOLONY_AD_CLOSED);
  }

  // The ad can no longer be shown: drop it and request a new one.
  @Override
  public void d(g ad) {
    removeAd(ad);
  }
}
