// Stand-in for the AdColony video ad SDK's ad options, under the obfuscated name the app calls
// (plain stand-in, written from the app's calls).
package com.adcolony.sdk;

public class c_2 {

  private boolean confirmationDialog;
  private boolean resultsDialog;

  public c_2 a(boolean enabled) {
    confirmationDialog = enabled;
    return this;
  }

  public c_2 b(boolean enabled) {
    resultsDialog = enabled;
    return this;
  }
}
