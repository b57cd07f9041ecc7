// Stand-in for the PayPal payment SDK's payment confirmation (plain stand-in, written from the
// app's calls); Serializable so that it can travel in an Intent.
package com.paypal.android.sdk.payments;

import java.io.Serializable;

public class PaymentConfirmation implements Serializable {

  private static final long serialVersionUID = 1L;

  private final String id;
  private final String state;
  private final PayPalPayment payment;

  PaymentConfirmation(String id, String state, PayPalPayment payment) {
    this.id = id;
    this.state = state;
    this.payment = payment;
  }

  public String getId() {
    return id;
  }

  public String getState() {
    return state;
  }

  public PayPalPayment getPayment() {
    return payment;
  }
}
