/*
 * Holds a like order: its id, the photo payload, how many likes were ordered and how many are
 * done. It converts to and from JSON with one-letter keys, and the payload is nested under "p"
 * through ActionPayload's own conversion.
 */
package com.garmenix.likegram.app.network.response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An order of likes on a photo: how many were ordered and how many are done.
 */
public class ActionRequest {

  private final long id;
  private final ActionPayload payload;
  private final long ordered;
  private final long done;

  public ActionRequest(long id, ActionPayload payload, long ordered, long done) {
    this.id = id;
    this.payload = payload;
    this.ordered = ordered;
    this.done = done;
  }

  public static ActionRequest fromJson(JSONObject json) {
    try {
      // The nested "p" object is required, and so is its "i"; either one missing ends as a
      // RuntimeException. id, ordered and done default to 0.
      return new ActionRequest(json.optLong("i"), ActionPayload.fromJson(json.getJSONObject("p")),
          json.optLong("n"), json.optLong("d"));
    } catch (JSONException e) {
      throw new RuntimeException(e);
    }
  }

  public static JSONObject toJson(ActionRequest request) {
    JSONObject json = new JSONObject();
    try {
      json.put("i", request.id);
      json.put("p", ActionPayload.toJson(request.payload));
      json.put("n", request.ordered);
      json.put("d", request.done);
    } catch (JSONException e) {
      throw new RuntimeException(e);
    }
    return json;
  }

  public ActionPayload getPayload() {
    return payload;
  }

  public long getOrdered() {
    return ordered;
  }

  public long getDone() {
    return done;
  }
}
