/*
 * Maps the numeric status of a reply to a named constant by scanning every constant in declaration
 * order, so the values must stay unique for a lookup to be unambiguous.
 */
package com.garmenix.likegram.app.network.response;

/**
 * Status codes of the server's replies (key "s"). An unknown value reads as UNKNOWN_ERROR.
 */
public enum ErrorCode {
  SUCCESS(0),
  UNKNOWN_ERROR(1),
  INVALD_SESSION(2),
  INCORRECT_LOGIN(3),
  APP_NEED_UPGRADE(4),
  FATAL(5),
  RATE_LIMITED(6),
  ACCOUNT_ERROR(7),
  NEED_RELOGIN(8),
  NOT_ENOUGH_COINS(9),
  INVALID_PARAMS(10),
  ALREADY_DONE(11),
  PRIVATE_ACCOUNT(12),
  PAYMENT_REJECTED(13);

  private final long value;

  ErrorCode(long value) {
    this.value = value;
  }

  /**
   * For example, 99 matches no constant and returns UNKNOWN_ERROR, as does any negative value.
   */
  public static ErrorCode fromValue(long value) {
    for (ErrorCode code : values()) {
      if (code.value == value) return code;
    }
    return UNKNOWN_ERROR;
  }

  public long getValue() {
    return value;
  }
}
