// Stand-in for the Supersonic rewarded video SDK's factory and implementation, under the
// obfuscated names the app calls (plain stand-in): reports a video as available once initialised
// and plays it through the listener's callbacks.
package com.supersonic.b.e;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.supersonic.b.c.g;
import com.supersonic.b.d.i;

public final class q implements p {

  /** Tests set this to false so that no video loads (read each time a video is requested). */
  public static boolean fill = true;

  private static final q instance = new q();

  private volatile n listener;
  private boolean initialised;
  private boolean loading;
  private boolean available;
  private boolean playing;

  private q() {
  }

  public static p a() {
    return instance;
  }

  @Override
  public void a(n listener) {
    this.listener = listener;
  }

  /** Starts afresh (state left by an earlier activity or test is dropped) and requests a video. */
  @Override
  public synchronized void initRewardedVideo(Activity activity, String appKey, String userId) {
    initialised = true;
    loading = false;
    available = false;
    playing = false;
    load();
  }

  /** Plays the video: started, rewarded, closed, unavailable, then the next one loads. */
  @Override
  public synchronized void showRewardedVideo() {
    final n target = listener;
    if (!available || playing) {
      post(new Runnable() {
        @Override
        public void run() {
          if (target != null) {
            target.a_(new g(1, "No video is available"));
          }
        }
      });
      return;
    }
    playing = true;
    post(new Runnable() {
      @Override
      public void run() {
        if (target != null) {
          target.e();
          target.a(new i("DefaultRewardedVideo"));
          target.f();
        }
        synchronized (q.this) {
          playing = false;
          available = false;
        }
        if (target != null) {
          target.a(false);
        }
        load();
      }
    });
  }

  /** Requests a video again if none is available or on its way. */
  @Override
  public synchronized void onResume(Activity activity) {
    if (initialised && !available && !playing) {
      load();
    }
  }

  @Override
  public void onPause(Activity activity) {
  }

  private synchronized void load() {
    if (loading) {
      return;
    }
    loading = true;
    post(new Runnable() {
      @Override
      public void run() {
        boolean loaded;
        synchronized (q.this) {
          loading = false;
          loaded = fill && !available;
          if (loaded) {
            available = true;
          }
        }
        n target = listener;
        if (loaded && target != null) {
          target.a(true);
        }
      }
    });
  }

  private static void post(Runnable runnable) {
    new Handler(Looper.getMainLooper()).post(runnable);
  }
}
