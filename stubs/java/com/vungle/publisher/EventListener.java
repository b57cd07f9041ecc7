// Stand-in for the Vungle video ad SDK's ad event callbacks (plain stand-in, written from the
// callbacks the app implements).
package com.vungle.publisher;

public interface EventListener {

  void onAdEnd(boolean completedView, boolean isCallToActionClicked);

  void onVideoView(boolean isCompletedView, int watchedMillis, int videoDurationMillis);

  void onAdStart();

  void onAdUnavailable(String reason);

  void onAdPlayableChanged(boolean isAdPlayable);
}
