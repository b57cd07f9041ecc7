// Stand-in for the PayPal payment SDK's payment screen (plain stand-in, written from the app's
// calls): it answers unpaid (RESULT_CANCELED) unless a test has called approveNextPayment().
package com.paypal.android.sdk.payments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.io.Serializable;
import java.util.UUID;

public class PaymentActivity extends Activity {

  public static final String EXTRA_PAYMENT = "paypal.stub.payment";
  public static final String EXTRA_RESULT_CONFIRMATION = "paypal.stub.confirmation";
  public static final int RESULT_EXTRAS_INVALID = 2;

  private static volatile boolean approveNext;

  /** For tests only: the next PaymentActivity pays (RESULT_OK with an approved confirmation). */
  public static void approveNextPayment() {
    approveNext = true;
  }

  @SuppressWarnings("deprecation") // getSerializableExtra(String): the app runs on API 16 up
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    boolean approve = approveNext;
    approveNext = false;
    Intent intent = getIntent();
    Serializable payment = intent == null ? null : intent.getSerializableExtra(EXTRA_PAYMENT);
    Serializable config = intent == null ? null
        : intent.getSerializableExtra(PayPalService.EXTRA_PAYPAL_CONFIGURATION);
    boolean configValid = config == null || (config instanceof PayPalConfiguration
        && ((PayPalConfiguration) config).getClientId() != null
        && !((PayPalConfiguration) config).getClientId().isEmpty());
    if (!(payment instanceof PayPalPayment) || !((PayPalPayment) payment).isValid()
        || !configValid) {
      setResult(RESULT_EXTRAS_INVALID);
    } else if (approve) {
      PaymentConfirmation confirmation = new PaymentConfirmation("PAY-" + UUID.randomUUID(),
          "approved", (PayPalPayment) payment);
      setResult(RESULT_OK, new Intent().putExtra(EXTRA_RESULT_CONFIRMATION, confirmation));
    } else {
      setResult(RESULT_CANCELED);
    }
    // No payment screen is shown: the result is set and the activity ends at once, whereas the
    // real PaymentActivity waits for the user to pay or cancel.
    finish();
  }
}
