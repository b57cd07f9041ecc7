package com.garmenix.likegram.app.network.api.message;

import com.garmenix.likegram.app.network.response.ErrorCode;
import com.garmenix.likegram.app.network.response.ResultStatus;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instances of this class represent a status together with an item id.
 */
public class ItemMessage extends BaseMessage {

  private final long itemId;

  private ItemMessage(ErrorCode statusCode, long itemId) {
    super(statusCode);
    this.itemId = itemId;
  }

  public static ItemMessage of(ResultStatus status, long itemId) {
    // The stored status is the ErrorCode the ResultStatus gives back, not the raw parsed code.
    return new ItemMessage(status.getErrorCode(), itemId);
  }

  /**
   * Generates an instance of this class from the {@link JSONObject} instance.
   * @param json properly structured {@link JSONObject} instance
   * @return a packet with parsed json data
   */
  public static ItemMessage fromJson(JSONObject json) {
    try {
      // "s" is required, but "c" is optional: a missing item id becomes 0.
      return of(ResultStatus.fromErrorCode(ErrorCode.fromValue(json.getLong("s"))), json.optLong("c"));
    } catch (JSONException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Returns the item id.
   * @return an item id as long
   */
  public long getItemId() {
    return itemId;
  }

  public ResultStatus getCategory() {
    // Recomputed from the stored ErrorCode on every call.
    return ResultStatus.fromErrorCode(getStatus());
  }
}
