package com.garmenix.likegram.app.network.api.message;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.garmenix.likegram.app.network.response.ActionPayload;
import com.garmenix.likegram.app.network.response.ErrorCode;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instances of this class represent an incoming packet with a list of results.
 */
public class ResultListMessage extends BaseMessage {
  /**
   * fromJson never leaves this null. of stores whatever list it receives as it is.
   */
  private final List<ActionPayload> results;

  private ResultListMessage(ErrorCode statusCode, List<ActionPayload> results) {
    super(statusCode);
    this.results = results;
  }

  public static ResultListMessage of(List<ActionPayload> results) {
    // Always marks the message SUCCESS, whatever the list holds.
    return new ResultListMessage(ErrorCode.SUCCESS, results);
  }

  /**
   * Generates an instance of this class from the {@link JSONObject} instance.
   * @param json properly structured {@link JSONObject} instance
   * @return a packet with parsed json data
   */
  public static ResultListMessage fromJson(JSONObject json) {
    try {
      ErrorCode status = ErrorCode.fromValue(json.getLong("s"));

      // Error replies skip "p" and carry an immutable empty list.
      if (status != ErrorCode.SUCCESS) return new ResultListMessage(status, Collections.<ActionPayload>emptyList());

      List<ActionPayload> results = new ArrayList<ActionPayload>();
      // On success "p" must be an array of objects, or RuntimeException is thrown and the items
      // parsed so far are dropped.
      JSONArray array = json.getJSONArray("p");

      for (int i = 0; i < array.length(); i++) {
        JSONObject jsonObject = array.getJSONObject(i);
        results.add(ActionPayload.fromJson(jsonObject));
      }

      return ResultListMessage.of(results);
    } catch (JSONException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Returns the list of received results.
   * @return a list of received results
   */
  public List<ActionPayload> getResults() {
    return results;
  }
}
