/*
 * Callback with four argument-free notifications: enable, disable, show and hide.
 */
package com.sellalin.playboytvchat.permission;

public interface StateListener {

    void onEnable();

    void onDisable();

    void onShow();

    void onHide();
}
