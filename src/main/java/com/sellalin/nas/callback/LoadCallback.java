/*
 * Reports how a load ended: onSuccess carries nothing, onError carries the failure's exception.
 */
package com.sellalin.nas.callback;

public interface LoadCallback {
    public void onSuccess();
    public void onError(Exception exception);
}
