/*
 * Stand-in for the OpenTok Android SDK's OpentokError (com.opentok.android; see Session.java):
 * what went wrong, as the stand-in session tells it.
 */
package com.opentok.android;

public class OpentokError {

    public enum ErrorCode {
        InvalidSessionId,
        AuthorizationFailure,
        SessionNotConnected
    }

    private final ErrorCode errorCode;
    private final String message;

    OpentokError(ErrorCode errorCode, String message) {
        this.errorCode = errorCode;
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
