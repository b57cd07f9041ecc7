/*
 * Holds the status shared by every message type and writes it under the "s" key; subclasses add
 * their own fields to that object.
 */
package com.garmenix.likegram.app.network.api.message;

import com.garmenix.likegram.app.network.response.ErrorCode;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseMessage {

  private final ErrorCode status;

  protected BaseMessage(ErrorCode status) {
    this.status = status;
  }

  public static boolean isInvalidSession(JSONObject json) {
    // A missing "s" falls back to the unknown-error value, so the check returns false.
    return ErrorCode.fromValue(json.optLong("s", ErrorCode.UNKNOWN_ERROR.getValue())) == ErrorCode.INVALD_SESSION;
  }

  public ErrorCode getStatus() {
    return status;
  }

  protected JSONObject toJsonObject() {
    JSONObject json = new JSONObject();
    try {
      json.put("s", status.getValue());
    } catch (JSONException e) {
      throw new RuntimeException(e);
    }
    return json;
  }
}
