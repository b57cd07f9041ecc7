/*
 * Parses and serializes an account reply whose short JSON keys hold the status, customer id,
 * version, hash, device id, username, payload, balance, referrer and a message. Parsing goes
 * through fromString or fromJson. The two static error factories build messages that carry only a
 * status.
 */
package com.garmenix.likegram.app.network.api.message;

import com.garmenix.likegram.app.network.response.ErrorCode;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instances of this class represent a account data packet.
 */
public class AccountMessage extends BaseMessage {

  private String username;
  private Long customerId;
  private Long version;
  private Long balance;
  private String hash;
  private String deviceId;
  private String payload;
  private String referrer;
  private String message;

  protected AccountMessage(ErrorCode status) {
    super(status);
  }

  /**
   * Text that is not a JSON object yields an unknown-error message instead of throwing; a valid
   * object that lacks "s" still throws from fromJson.
   */
  public static AccountMessage fromString(String text) {
    try {
      return fromJson(new JSONObject(text));
    } catch (JSONException e) {
      return unknownError();
    }
  }

  public static AccountMessage fromJson(JSONObject json) {
    try {
      ErrorCode status = ErrorCode.fromValue(json.getLong("s"));
      AccountMessage message = new AccountMessage(status);
      // optLong and optString give 0 and an empty string for absent keys, so every field is
      // non-null after parsing and toJsonString writes all keys back.
      message.customerId = json.optLong("c");
      message.version = json.optLong("v");
      message.hash = json.optString("h");
      message.deviceId = json.optString("i");
      message.username = json.optString("u");
      message.payload = json.optString("p");
      message.balance = json.optLong("b");
      message.referrer = json.optString("r");
      message.message = json.optString("m");
      return message;
    } catch (JSONException e) {
      throw new RuntimeException(e);
    }
  }

  public static AccountMessage unknownError() {
    return new AccountMessage(ErrorCode.UNKNOWN_ERROR);
  }

  public static AccountMessage invalidSession() {
    return new AccountMessage(ErrorCode.INVALD_SESSION);
  }

  public Long getCustomerId() {
    return customerId;
  }

  public String getDeviceId() {
    return deviceId;
  }

  public String getUsername() {
    return username;
  }

  public Long getBalance() {
    return balance;
  }

  public String getReferrer() {
    return referrer;
  }

  public String getMessage() {
    return message;
  }

  public String getPayload() {
    return payload;
  }

  public String toJsonString() {
    String result = "";
    JSONObject json = toJsonObject();
    try {
      // Customer id and version are written only as a pair, as are device id and username. A
      // message from unknownError or invalidSession has all fields null and serializes to just the
      // "s" key.
      if (customerId != null && version != null) {
        json.put("c", customerId);
        json.put("v", version);
      }
      if (hash != null) json.put("h", hash);
      if (deviceId != null && username != null) {
        json.put("i", deviceId);
        json.put("u", username);
      }
      if (payload != null) {
        json.put("p", payload);
      }
      if (balance != null) {
        json.put("b", balance);
      }
      if (message != null) {
        json.put("m", message);
      }
      if (referrer != null) {
        json.put("r", referrer);
      }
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
