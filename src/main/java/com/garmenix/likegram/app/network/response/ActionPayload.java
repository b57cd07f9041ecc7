/*
 * Converts between a server JSON object with one-letter keys and an immutable value. toJson writes
 * exactly the keys that fromJson reads, so a payload survives a round trip unchanged.
 * ActionRequest uses both directions for its nested "p" object.
 */
package com.garmenix.likegram.app.network.response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A photo as the server describes it: media id, type (2 is a video), like and view counts, image
 * URL and owner.
 */
public class ActionPayload {

  private final String id;
  private final int type;
  private final long likeCount;
  private final long viewCount;
  private final String imageUrl;
  private final long ownerId;

  private ActionPayload(String id, int type, long likeCount, long viewCount, String imageUrl, long ownerId) {
    this.id = id;
    this.type = type;
    this.likeCount = likeCount;
    this.viewCount = viewCount;
    this.imageUrl = imageUrl;
    this.ownerId = ownerId;
  }

  public static ActionPayload fromJson(JSONObject json) {
    try {
      // Only "i" is required: without it, getString throws and the JSONException is rethrown
      // unchecked. The other fields default: type to 1, the counts and owner to 0, and the URL to
      // an empty string.
      return new ActionPayload(json.getString("i"), json.optInt("t", 1), json.optLong("c"),
          json.optLong("v"), json.optString("l"), json.optLong("o"));
    } catch (JSONException e) {
      throw new RuntimeException(e);
    }
  }

  public static JSONObject toJson(ActionPayload payload) {
    JSONObject json = new JSONObject();
    try {
      json.put("i", payload.id);
      json.put("t", payload.type);
      json.put("c", payload.likeCount);
      json.put("v", payload.viewCount);
      json.put("l", payload.imageUrl);
      // ownerId has no getter, so this JSON is the only way its value leaves the object.
      json.put("o", payload.ownerId);
    } catch (JSONException e) {
      throw new RuntimeException(e);
    }
    return json;
  }

  public String getId() {
    return id;
  }

  public boolean isVideo() {
    // Any other type, including the default 1, reads as not a video.
    return type == 2;
  }

  public long getLikeCount() {
    return likeCount;
  }

  public long getViewCount() {
    return viewCount;
  }

  public String getImageUrl() {
    return imageUrl;
  }
}
