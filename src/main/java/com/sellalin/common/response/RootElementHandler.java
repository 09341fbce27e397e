/*
 * Starts already active under an empty name, so each top-level element is offered to its children.
 */
package com.sellalin.common.response;

public class RootElementHandler extends ElementHandler {
    public RootElementHandler() {
        super("");
        active = true;
    }
}
