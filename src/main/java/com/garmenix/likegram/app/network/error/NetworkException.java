/*
 * A checked exception that carries only a message, so every caller must catch or declare it.
 */
package com.garmenix.likegram.app.network.error;

/**
 * Raised when a reply says the session is no longer valid; the account has to sign in again.
 */
public class NetworkException extends Exception {
  public NetworkException(String message) {
    super(message);
  }
}
