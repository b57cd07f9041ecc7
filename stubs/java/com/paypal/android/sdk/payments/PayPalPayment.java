// Stand-in for the PayPal payment SDK's payment request (plain stand-in, written from the app's
// calls); Serializable so that it can travel in an Intent.
package com.paypal.android.sdk.payments;

import java.io.Serializable;
import java.math.BigDecimal;

public class PayPalPayment implements Serializable {

  private static final long serialVersionUID = 1L;

  public static final String PAYMENT_INTENT_SALE = "sale";

  private final BigDecimal amount;
  private final String currencyCode;
  private final String shortDescription;
  private final String paymentIntent;

  public PayPalPayment(BigDecimal amount, String currencyCode, String shortDescription,
      String paymentIntent) {
    this.amount = amount;
    this.currencyCode = currencyCode;
    this.shortDescription = shortDescription;
    this.paymentIntent = paymentIntent;
  }

  public BigDecimal getAmount() {
    return amount;
  }

  public String getShortDescription() {
    return shortDescription;
  }

  /** An amount above zero, a currency, a description and an intent. */
  boolean isValid() {
    return amount != null && amount.signum() > 0 && currencyCode != null
        && !currencyCode.isEmpty() && shortDescription != null && paymentIntent != null;
  }
}
