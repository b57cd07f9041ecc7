// Stand-in for the AdColony video ad SDK's zone, under the obfuscated name the app calls
// (plain stand-in).
package com.adcolony.sdk;

public class q {

  private final String zoneId;

  q(String zoneId) {
    this.zoneId = zoneId;
  }
}
