// Stand-in for the Supersonic rewarded video SDK's error description, under the obfuscated name
// the app calls (plain stand-in).
package com.supersonic.b.c;

public class g {

  private final int code;
  private final String message;

  public g(int code, String message) {
    this.code = code;
    this.message = message;
  }

  @Override
  public String toString() {
    return code + ": " + message;
  }
}
