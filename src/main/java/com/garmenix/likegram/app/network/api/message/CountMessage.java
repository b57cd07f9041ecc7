/*
 * A status plus a single count, read from and written to the "s" and "c" keys.
 */
package com.garmenix.likegram.app.network.api.message;

import com.garmenix.likegram.app.network.response.ErrorCode;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instances of this class represent a count value.
 */
public class CountMessage extends BaseMessage {
  private final long count;

  private CountMessage(ErrorCode status, long count) {
    super(status);
    this.count = count;
  }

  /**
   * Both keys are required: getLong throws on a missing or non-numeric value, and the
   * JSONException is rethrown unchecked.
   */
  public static CountMessage fromJson(JSONObject json) {
    try {
      ErrorCode status = ErrorCode.fromValue(json.getLong("s"));
      long count = json.getLong("c");
      return new CountMessage(status, count);
    } catch (JSONException e) {
      throw new RuntimeException(e);
    }
  }


  public long getCount() {
    return count;
  }

  public String toJsonString() {
    String result = "";
    JSONObject json = toJsonObject();
    try {
      // If put fails, the exception is swallowed and an empty string is returned.
      json.put("c", count);
      result = json.toString();
    } catch (JSONException e) {
      // Silence
    }
    return result;
  }

  @Override
  public String toString() {
    return toJsonString();
  }
}
