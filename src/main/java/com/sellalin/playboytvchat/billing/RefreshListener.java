package com.sellalin.playboytvchat.billing;

/**
 * Asked to reload its content, e.g. after the member's account changed.
 */
public interface RefreshListener {

    void refresh();
}
