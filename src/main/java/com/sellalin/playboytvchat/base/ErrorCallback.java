package com.sellalin.playboytvchat.base;

/**
 * Reports an error together with a message to its host.
 */
public interface ErrorCallback extends ActivityHost {
    /**
     * The host receives both the exception and a separate message string.
     */
    void onError(Exception e, String errorMessage);
}
