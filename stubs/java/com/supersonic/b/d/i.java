// Stand-in for the Supersonic rewarded video SDK's placement (the reward), under the obfuscated
// name the app calls (plain stand-in).
package com.supersonic.b.d;

public class i {

  private final String placementName;

  public i(String placementName) {
    this.placementName = placementName;
  }
}
