// Stand-in for the Vungle video ad SDK's ad settings (plain stand-in, written from the
// app's calls).
package com.vungle.publisher;

public class AdConfig {

  private boolean incentivized;
  private String incentivizedUserId;
  private boolean soundEnabled = true;

  public void setIncentivized(boolean incentivized) {
    this.incentivized = incentivized;
  }

  public void setIncentivizedUserId(String userId) {
    this.incentivizedUserId = userId;
  }

  public void setSoundEnabled(boolean soundEnabled) {
    this.soundEnabled = soundEnabled;
  }
}
