// Stand-in for the AdColony video ad SDK's interstitial ad, under the obfuscated name the app
// calls (plain stand-in): showing it plays through started, reward, closed.
package com.adcolony.sdk;

public class g {

  private final String zoneId;
  private final h listener;
  private boolean shown;

  g(String zoneId, h listener) {
    this.zoneId = zoneId;
    this.listener = listener;
  }

  /** Shows the ad (once; later calls do nothing). */
  public synchronized void a() {
    if (shown) {
      return;
    }
    shown = true;
    b_2.post(new Runnable() {
      @Override
      public void run() {
        listener.b(g.this);
        b_2.reward(zoneId);
        listener.c(g.this);
      }
    });
  }
}
