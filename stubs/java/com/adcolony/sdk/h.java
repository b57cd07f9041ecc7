// Stand-in for the AdColony video ad SDK's interstitial listener, under the obfuscated names the
// app calls (plain stand-in, written from the callbacks the app overrides).
package com.adcolony.sdk;

public abstract class h {

  /** An ad was loaded for the request. */
  public abstract void a(g ad);

  /** The request went unfilled. */
  public void a(q zone) {
  }

  /** The ad was opened (started playing). */
  public void b(g ad) {
  }

  /** The ad was closed. */
  public void c(g ad) {
  }

  /** The ad expired before it was shown. */
  public void d(g ad) {
  }
}
