// Stand-in for the Vungle video ad SDK's entry point (plain stand-in, written from the app's
// calls): reports an ad as playable once initialised and plays it through the listeners'
// callbacks.
package com.vungle.publisher;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VunglePub {

  /** Tests set this to false so that no ad loads (it is read each time an ad is requested). */
  public static boolean fill = true;

  private static final VunglePub instance = new VunglePub();

  private final List<EventListener> listeners = new CopyOnWriteArrayList<EventListener>();
  private AdConfig globalAdConfig = new AdConfig();
  private boolean initialised;
  private boolean loading;
  private boolean playable;
  private boolean playing;

  public static VunglePub getInstance() {
    return instance;
  }

  /** Starts afresh (state left by an earlier activity or test is dropped) and requests an ad. */
  public synchronized void init(Context context, String appId) {
    listeners.clear();
    globalAdConfig = new AdConfig();
    initialised = true;
    loading = false;
    playable = false;
    playing = false;
    load();
  }

  public AdConfig getGlobalAdConfig() {
    return globalAdConfig;
  }

  /** Replaces the registered listeners. */
  public void setEventListeners(EventListener... eventListeners) {
    listeners.clear();
    listeners.addAll(Arrays.asList(eventListeners));
  }

  public void removeEventListeners(EventListener... eventListeners) {
    listeners.removeAll(Arrays.asList(eventListeners));
  }

  /** Plays the loaded ad: start, end (watched through), no longer playable, then the next loads. */
  public synchronized void playAd() {
    if (!playable || playing) {
      post(new Runnable() {
        @Override
        public void run() {
          for (EventListener listener : listeners) {
            listener.onAdUnavailable("No ad is ready to play");
          }
        }
      });
      return;
    }
    playing = true;
    // Nothing is shown on screen: the callbacks fire at once on the main looper and always report
    // a completed view, and onVideoView is never called, whereas the real SDK plays the ad full
    // screen and reports the watched time through onVideoView.
    post(new Runnable() {
      @Override
      public void run() {
        for (EventListener listener : listeners) {
          listener.onAdStart();
        }
        for (EventListener listener : listeners) {
          listener.onAdEnd(true, false);
        }
        synchronized (VunglePub.this) {
          playing = false;
          playable = false;
        }
        for (EventListener listener : listeners) {
          listener.onAdPlayableChanged(false);
        }
        load();
      }
    });
  }

  /** Requests an ad again if none is playable or on its way. */
  public synchronized void onResume() {
    if (initialised && !playable && !playing) {
      load();
    }
  }

  public void onPause() {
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
        synchronized (VunglePub.this) {
          loading = false;
          loaded = fill && !playable;
          if (loaded) {
            playable = true;
          }
        }
        if (loaded) {
          for (EventListener listener : listeners) {
            listener.onAdPlayableChanged(true);
          }
        }
      }
    });
  }

  private static void post(Runnable runnable) {
    new Handler(Looper.getMainLooper()).post(runnable);
  }
}
