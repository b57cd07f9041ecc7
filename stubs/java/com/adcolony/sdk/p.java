// Stand-in for the AdColony video ad SDK's reward listener, under the obfuscated name the app
// calls (plain stand-in).
package com.adcolony.sdk;

public interface p {

  void a(o reward);
}
