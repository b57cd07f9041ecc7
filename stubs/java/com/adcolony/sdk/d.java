// Stand-in for the AdColony video ad SDK's app options, under the obfuscated name the app calls
// (plain stand-in, written from the app's calls).
package com.adcolony.sdk;

public class d {

  private String userId;

  public d a(String userId) {
    this.userId = userId;
    return this;
  }
}
