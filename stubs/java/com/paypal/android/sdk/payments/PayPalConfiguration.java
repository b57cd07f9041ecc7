// Stand-in for the PayPal payment SDK's configuration (plain stand-in, written from the app's
// calls); Serializable so that it can travel in an Intent.
package com.paypal.android.sdk.payments;

import java.io.Serializable;

public class PayPalConfiguration implements Serializable {

  private static final long serialVersionUID = 1L;

  public static final String ENVIRONMENT_PRODUCTION = "production";

  private String environment;
  private String clientId;

  public PayPalConfiguration environment(String environment) {
    this.environment = environment;
    return this;
  }

  public PayPalConfiguration clientId(String clientId) {
    this.clientId = clientId;
    return this;
  }

  String getClientId() {
    return clientId;
  }
}
