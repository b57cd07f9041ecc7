// Stand-in for the AdColony video ad SDK's entry point, under the obfuscated name the app calls
// (plain stand-in, written from the app's calls): a request is filled with an interstitial ad that
// plays through the listener's callbacks when shown.
package com.adcolony.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class b_2 {

  /** Tests set this to false so that requests go unfilled (read when a request is answered). */
  public static boolean fill = true;

  private static volatile p rewardListener;

  /** Configures the SDK for an app and its zone; starts afresh (drops the reward listener). */
  public static void a(Activity activity, d appOptions, String appId, String zoneId) {
    rewardListener = null;
  }

  /** Sets (replaces) the reward listener. */
  public static void a(p listener) {
    rewardListener = listener;
  }

  /** Requests an ad for a zone: the listener is told it loaded, or that the zone went unfilled. */
  public static void a(final String zoneId, final h listener, c_2 adOptions) {
    post(new Runnable() {
      @Override
      public void run() {
        if (fill) {
          listener.a(new g(zoneId, listener));
        } else {
          listener.a(new q(zoneId));
        }
      }
    });
  }

  static void reward(String zoneId) {
    p listener = rewardListener;
    if (listener != null) {
      listener.a(new o(zoneId));
    }
  }

  static void post(Runnable runnable) {
    new Handler(Looper.getMainLooper()).post(runnable);
  }
}
