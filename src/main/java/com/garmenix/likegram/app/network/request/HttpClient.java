/*
 * Each call opens one HttpURLConnection with 15-second timeouts, for POST optionally sets a
 * content type and headers and writes the body, then hands the connection to send. send rejects
 * any code outside 200 to 299 with an IOException, reads the whole reply into memory and always
 * disconnects. A Response holds only the raw bytes.
 */
package com.garmenix.likegram.app.network.request;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * A small blocking HTTP client. A reply other than 2xx is an IOException.
 */
public class HttpClient {

  /**
   * The timeout is applied separately to connecting and to each read, so a slow reply that keeps
   * trickling in can take longer than this in total.
   */
  private static final int TIMEOUT_MS = 15000;

  public static class Response {
    private final byte[] body;

    Response(byte[] body) {
      this.body = body;
    }

    public String getBody() {
      // Decodes as UTF-8 on every call, whatever charset the reply declared.
      return new String(body, java.nio.charset.StandardCharsets.UTF_8);
    }

    public byte[] getBytes() {
      // Returns the internal array itself, so a caller that changes it also changes what getBody
      // returns later.
      return body;
    }
  }

  public Response get(String url) throws IOException {
    return send(open(url, "GET"));
  }

  public Response post(String url, String contentType, byte[] body, Map<String, String> headers)
      throws IOException {
    HttpURLConnection connection = open(url, "POST");
    // A null or empty content type leaves the header unset; ReportSender passes an empty string
    // and so sends none.
    if (contentType != null && contentType.length() > 0) {
      connection.setRequestProperty("Content-Type", contentType);
    }
    // headers must not be null, because the loop reads its entry set directly.
    for (Map.Entry<String, String> header : headers.entrySet()) {
      connection.setRequestProperty(header.getKey(), header.getValue());
    }
    connection.setDoOutput(true);
    OutputStream out = connection.getOutputStream();
    // The stream is closed in finally, so the body is finished before send asks for the response
    // code, even when write throws.
    try {
      out.write(body);
    } finally {
      out.close();
    }
    return send(connection);
  }

  private HttpURLConnection open(String url, String method) throws IOException {
    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
    connection.setRequestMethod(method);
    connection.setConnectTimeout(TIMEOUT_MS);
    connection.setReadTimeout(TIMEOUT_MS);
    return connection;
  }

  private Response send(HttpURLConnection connection) throws IOException {
    try {
      int code = connection.getResponseCode();
      // The code is checked before the body is read, so an error reply's body is discarded. For
      // example, a 404 becomes the message "HTTP 404 from" followed by the URL.
      if (code < 200 || code >= 300) {
        throw new IOException("HTTP " + code + " from " + connection.getURL());
      }
      InputStream in = connection.getInputStream();
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      byte[] buffer = new byte[8192];
      // Copies the reply in 8 KB chunks until read reports the end of the stream.
      for (int n; (n = in.read(buffer)) > 0; ) {
        bytes.write(buffer, 0, n);
      }
      in.close();
      return new Response(bytes.toByteArray());
    } finally {
      // Runs on the success path and on the thrown non-2xx path alike, so no connection outlives
      // its single request.
      connection.disconnect();
    }
  }
}
