package com.garmenix.likegram.app.network.api.message;

import com.garmenix.likegram.app.network.response.ErrorCode;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instances of this class represent status update.
 */
public class StatusMessage extends BaseMessage {
  /**
   * Generates an instance of this class with the given status code.
   * @param status status code
   */
  public StatusMessage(ErrorCode status) {
    super(status);
  }

  /**
   * Generates an instance of this class from {@link JSONObject}.
   * @param json JSON object
   * @return a new instance of this class
   */
  public static StatusMessage fromJson(JSONObject json) {
    try {
      // getLong throws when "s" is missing or not numeric. The error is rethrown unchecked, so
      // callers need no JSONException handling.
      ErrorCode status = ErrorCode.fromValue(json.getLong("s"));
      return new StatusMessage(status);
    } catch (JSONException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Generates a {@link JSONObject} instance with all required info from this instance.
   * @return a {@link JSONObject} instance
   */
  public JSONObject toJson() {
    // The output holds only "s".
    return toJsonObject();
  }
}
