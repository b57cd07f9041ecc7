/*
 * Common interface AdManager uses to poll, show, pause and resume each ad network.
 */
package com.garmenix.likegram.app.ads;

import android.app.Activity;

public interface AdProvider {
  void show();
  void onResume(Activity activity);
  void onPause(Activity activity);
  boolean isAvailable();
  int getFlag();
  void onDestroy(Activity activity);
}
