// Stand-in for the AdColony video ad SDK's reward, under the obfuscated name the app calls
// (plain stand-in).
package com.adcolony.sdk;

public class o {

  private final String zoneId;

  o(String zoneId) {
    this.zoneId = zoneId;
  }
}
