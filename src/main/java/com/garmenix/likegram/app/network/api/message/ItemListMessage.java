/*
 * Parses a status plus a list of action requests held in the "p" array, and writes the same shape
 * back. A non-success status skips the array entirely and leaves an empty list. On success, each
 * element is parsed through ActionRequest.
 */
package com.garmenix.likegram.app.network.api.message;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.garmenix.likegram.app.network.response.ActionRequest;
import com.garmenix.likegram.app.network.response.ErrorCode;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instances of this class represent a received container with some item lists.
 */
public class ItemListMessage extends BaseMessage {
  private final List<ActionRequest> items;

  private ItemListMessage(ErrorCode statusCode) {
    super(statusCode);
    // Collections.emptyList is immutable, so callers of getItems must not add to the list of an
    // error message.
    items = Collections.emptyList();
  }

  private ItemListMessage(List<ActionRequest> items) {
    super(ErrorCode.SUCCESS);
    this.items = items;
  }

  /**
   * Generates an instance of this class from the {@link JSONObject} instance.
   * @param json properly structured {@link JSONObject} instance
   * @return a packet with parsed json data
   */
  public static ItemListMessage fromJson(JSONObject json) {
    try {
      ErrorCode status = ErrorCode.fromValue(json.getLong("s"));
      // Returns before "p" is read, so an error reply needs no array; on success, a missing "p" or
      // a non-object element throws as a RuntimeException.
      if (status != ErrorCode.SUCCESS) return new ItemListMessage(status);
      List<ActionRequest> items = new ArrayList<ActionRequest>();
      JSONArray jsonItems = json.getJSONArray("p");
      for (int i = 0; i < jsonItems.length(); i++) {
        JSONObject jsonItem = jsonItems.getJSONObject(i);
        items.add(ActionRequest.fromJson(jsonItem));
      }
      return new ItemListMessage(items);
    } catch (JSONException e) {
      throw new RuntimeException(e);
    }
  }

  public List<ActionRequest> getItems() {
    return items;
  }

  public String toJsonString() {
    JSONObject json = toJsonObject();
    try {
      JSONArray jsonItems = new JSONArray();

      for (ActionRequest item : items) {
        jsonItems.put(ActionRequest.toJson(item));
      }
      // The "p" key is written even for an error status, as an empty array.
      json.put("p", jsonItems);
    } catch (JSONException e) {
      throw new RuntimeException(e);
    }
    return json.toString();
  }

  @Override
  public String toString() {
    return toJsonString();
  }
}
