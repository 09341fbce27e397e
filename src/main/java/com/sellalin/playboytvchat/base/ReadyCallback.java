package com.sellalin.playboytvchat.base;

import com.sellalin.playboytvchat.controller.DocumentCallback;

/**
 * Document callback with an additional ready notification.
 */
public interface ReadyCallback extends DocumentCallback {
    /**
     * An extra notification that carries no URL or exception, unlike the document callbacks.
     */
    void onReady();
}
