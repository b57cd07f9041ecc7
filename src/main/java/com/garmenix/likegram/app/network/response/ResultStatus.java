/*
 * Narrows the many ErrorCode values to five outcomes by scanning for the constant that holds the
 * same code.
 */
package com.garmenix.likegram.app.network.response;

/**
 * The outcome of an action such as a like. Codes without an outcome of their own are
 * OTHER_FAILURE.
 */
public enum ResultStatus {
  SUCCESS(ErrorCode.SUCCESS),
  RATE_LIMITED(ErrorCode.RATE_LIMITED),
  ACCOUNT_ERROR(ErrorCode.ACCOUNT_ERROR),
  NEED_RELOGIN(ErrorCode.NEED_RELOGIN),
  OTHER_FAILURE(ErrorCode.UNKNOWN_ERROR);

  private final ErrorCode errorCode;

  ResultStatus(ErrorCode errorCode) {
    this.errorCode = errorCode;
  }

  /**
   * For example, NOT_ENOUGH_COINS has no constant here and falls through to OTHER_FAILURE;
   * UNKNOWN_ERROR reaches the same result by a direct match.
   */
  public static ResultStatus fromErrorCode(ErrorCode code) {
    for (ResultStatus status : values()) {
      if (status.errorCode == code) return status;
    }
    return OTHER_FAILURE;
  }

  public ErrorCode getErrorCode() {
    return errorCode;
  }
}
