/*
 * A checked exception for a missing login: printStackTrace only writes one fixed log line, and
 * getMessage returns a constant string.
 */
package com.sellalin.playboytvchat.opentok;

import android.util.Log;

public class NotLoggedInException extends Exception {

  private static final long serialVersionUID = -2048233878245631220L;

  @Override public void printStackTrace() {
    Log.e("NotLoggedInException", "User is not logged in");
  }


  @Override public String getMessage() {

    return "NotLoggedInException";
  }
}
