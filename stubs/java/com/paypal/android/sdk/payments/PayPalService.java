// Stand-in for the PayPal payment SDK's background service (plain stand-in, written from the
// app's calls): it only accepts being started with a configuration.
package com.paypal.android.sdk.payments;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class PayPalService extends Service {

  public static final String EXTRA_PAYPAL_CONFIGURATION = "paypal.stub.configuration";

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // The intent is ignored here, while the real service uses its configuration.
    return START_NOT_STICKY;
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }
}
