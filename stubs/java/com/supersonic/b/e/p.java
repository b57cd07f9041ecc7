// Stand-in for the Supersonic rewarded video SDK's interface, under the obfuscated names the app
// calls (plain stand-in, written from the app's calls).
package com.supersonic.b.e;

import android.app.Activity;

public interface p {

  /** Sets (replaces) the rewarded video listener. */
  void a(n listener);

  void initRewardedVideo(Activity activity, String appKey, String userId);

  void showRewardedVideo();

  void onResume(Activity activity);

  void onPause(Activity activity);
}
