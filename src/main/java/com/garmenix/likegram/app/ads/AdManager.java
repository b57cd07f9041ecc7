/*
 * Tracks whether any of three video ad providers has an ad ready, and picks one to show. Each
 * provider calls refreshAvailability when its own state changes; that recomputes the shared flag
 * and notifies the observer given at construction. showAd builds a bit mask of the ready providers
 * and lets the server narrow it. It then shows the first allowed provider in list order. The
 * lifecycle methods forward the activity's resume, pause and destroy to every provider.
 */
package com.garmenix.likegram.app.ads;

import android.app.Activity;

import com.garmenix.likegram.app.core.Account;
import com.garmenix.likegram.app.core.UrlBuilder;
import com.garmenix.likegram.app.managers.VersionManager;
import com.garmenix.likegram.app.network.request.HttpClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class AdManager extends Observable {

  private final Account account;
  /**
   * Cached OR of all providers' isAvailable, written only by refreshAvailability and read by
   * showAd and isAvailable.
   */
  private volatile boolean available = false;
  private volatile int videoCoinCount = 0;
  private final List<AdProvider> providers = new ArrayList<AdProvider>();

  /**
   * List order sets the show priority: Vungle, then AdColony, then Supersonic. The first available
   * provider in this order that the server's mask allows is shown.
   */
  public AdManager(Account account, Activity activity, Observer observer) {
    providers.add(new VungleAd(account, this, activity));
    providers.add(new AdColonyAd(account, this, activity));
    providers.add(new SupersonicAd(account, this, activity));
    this.account = account;
    addObserver(observer);
  }

  public void refreshAvailability() {
    boolean avail = false;
    for (AdProvider provider : providers) {
      avail = provider.isAvailable() || avail;
    }
    available = avail;
    videoCoinCount = VersionManager.getInstance().shortVideoCoinCount;
    // Observers are notified on each call, even when the combined result did not change.
    setChanged();
    notifyObservers();
  }

  public void pauseAll(Activity activity) {
    for (AdProvider provider : providers) {
      provider.onPause(activity);
    }
  }

  public void showAd() {
    if (available) {
      int mask = 0;
      // The flags are distinct bits (AdColony 1, Supersonic 2, Vungle 4), so with Vungle and
      // Supersonic ready the mask is 6.
      for (AdProvider provider : providers) {
        if (provider.isAvailable()) {
          mask |= provider.getFlag();
        }
      }

      UrlBuilder request = new UrlBuilder("coin", "videomask")
          .addParam("u", account.getUserId())
          .addParam("a", "5")
          .addParam("v", VersionManager.getVersionString())
          .addParam("m", String.valueOf(mask));
      HttpClient client = new HttpClient();
      // If the request or the parse fails, the local mask is kept and, with mask 6, Vungle is
      // shown; a server reply of 2 skips Vungle (4 & 2 = 0) and shows Supersonic.
      int realMask = mask;
      try {
        realMask = Integer.parseInt(client.get(request.buildDefault()).getBody());
      } catch (Exception e) {
        // falls back to the locally computed mask
      }

      for (AdProvider provider : providers) {
        if (provider.isAvailable() && (realMask & provider.getFlag()) > 0) {
          provider.show();
          break;
        }
      }

    }
  }

  public void resumeAll(Activity activity) {
    for (AdProvider provider : providers) {
      provider.onResume(activity);
    }
  }

  public void destroyAll(Activity activity) {
    for (AdProvider provider : providers) {
      provider.onDestroy(activity);
    }
  }

  public boolean isAvailable() {
    return available;
  }

  public int getVideoCoinCount() {
    return videoCoinCount;
  }
}
