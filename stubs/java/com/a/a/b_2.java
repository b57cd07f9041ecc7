// Stand-in for an unknown crash-report library, under the obfuscated name the app calls (a small
// working replacement): uncaught exceptions are POSTed as stack trace text to a URL, then handed
// on to the handler that was installed before.
package com.a.a;

import android.app.Activity;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public final class b_2 implements Thread.UncaughtExceptionHandler {

  private static final int TIMEOUT_MILLIS = 3000;

  private final Thread.UncaughtExceptionHandler previous;
  private volatile String url;

  private b_2(Thread.UncaughtExceptionHandler previous, String url) {
    this.previous = previous;
    this.url = url;
  }

  /**
   * Installs the handler, or only points it at the new URL when it is already the default one,
   * so it never chains to itself.
   */
  public static synchronized void a(Activity activity, String url) {
    Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
    if (current instanceof b_2) {
      ((b_2) current).url = url;
      return;
    }
    Thread.setDefaultUncaughtExceptionHandler(new b_2(current, url));
  }

  @Override
  public void uncaughtException(Thread thread, Throwable error) {
    try {
      StringWriter trace = new StringWriter();
      error.printStackTrace(new PrintWriter(trace));
      final byte[] body = trace.toString().getBytes(StandardCharsets.UTF_8);
      final String target = url;
      if (target != null && !target.isEmpty()) {
        // A helper thread does the I/O (the main thread may not use the network); the crashing
        // thread waits for it, but never longer than the timeouts allow.
        Thread sender = new Thread(new Runnable() {
          @Override
          public void run() {
            send(target, body);
          }
        }, "crash-report");
        sender.start();
        sender.join(3L * TIMEOUT_MILLIS);
      }
    } catch (Throwable ignored) {
      // a failed report must not hide the crash
    }
    if (previous != null) {
      previous.uncaughtException(thread, error);
    }
  }

  private static void send(String target, byte[] body) {
    HttpURLConnection connection = null;
    try {
      connection = (HttpURLConnection) new URL(target).openConnection();
      connection.setConnectTimeout(TIMEOUT_MILLIS);
      connection.setReadTimeout(TIMEOUT_MILLIS);
      connection.setDoOutput(true);
      connection.setRequestMethod("POST");
      connection.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
      connection.setFixedLengthStreamingMode(body.length);
      OutputStream out = connection.getOutputStream();
      out.write(body);
      out.close();
      connection.getResponseCode();
    } catch (Throwable ignored) {
      // the report is best effort
    } finally {
      if (connection != null) {
        connection.disconnect();
      }
    }
  }
}
