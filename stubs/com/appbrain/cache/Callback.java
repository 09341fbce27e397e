// Stands in for the ad SDK's result callback (com.appbrain.cache.Callback, not served by any registry).
package com.appbrain.cache;

public interface Callback {
    void onResult(Object result);
}
