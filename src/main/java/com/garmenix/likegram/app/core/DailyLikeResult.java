/*
 * Five plain constants that a daily like can end with; the enum carries no data or behavior.
 */
package com.garmenix.likegram.app.core;

/**
 * The outcome of the daily like.
 */
public enum DailyLikeResult {
    DailyLikeResultSuccess,
    DailyLikeResultGetCoinInstead,
    DailyLikeResultAlreadyDone,
    DailyLikeResultShouldLogout,
    DailyLikeResultError
}
