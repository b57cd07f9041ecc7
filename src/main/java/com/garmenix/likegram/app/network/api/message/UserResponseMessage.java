package com.garmenix.likegram.app.network.api.message;

import com.garmenix.likegram.app.network.response.AccountInfo;
import com.garmenix.likegram.app.network.response.ErrorCode;

import org.json.JSONException;
import org.json.JSONObject;

public class UserResponseMessage extends BaseMessage {

  private final AccountInfo user;

  private UserResponseMessage(ErrorCode status, AccountInfo user) {
    super(status);
    this.user = user;
  }

  /**
   * Generates an instance of this class from the {@link JSONObject} instance.
   * @param json properly structured {@link JSONObject} instance
   * @return a packet with parsed json data
   */
  public static UserResponseMessage fromJson(JSONObject json) {
    try {
      ErrorCode status = ErrorCode.fromValue(json.getLong("s"));
      // Only a success carries the "u" object; an error status gives no user.
      AccountInfo info = null;
      if (status == ErrorCode.SUCCESS) {
        info = AccountInfo.fromJson(json.getJSONObject("u"));
      }
      return new UserResponseMessage(status, info);
    } catch (JSONException e) {
      throw new RuntimeException(e);
    }
  }

  public boolean isSuccess() {
    // Only SUCCESS counts; every other code, including UNKNOWN_ERROR, returns false.
    return getStatus() == ErrorCode.SUCCESS;
  }

  public AccountInfo getUser() {
    return user;
  }
}
