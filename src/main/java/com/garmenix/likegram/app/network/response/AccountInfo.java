/*
 * Wraps one balance read from key "b" of a server JSON object; optLong yields 0 when the key is
 * missing or not a number.
 */
package com.garmenix.likegram.app.network.response;

import org.json.JSONObject;

/**
 * A user as the server knows it; the app reads its coin balance.
 */
public class AccountInfo {

  private final long balance;

  private AccountInfo(long balance) {
    this.balance = balance;
  }

  public static AccountInfo fromJson(JSONObject json) {
    return new AccountInfo(json.optLong("b"));
  }

  public long getBalance() {
    return balance;
  }
}
