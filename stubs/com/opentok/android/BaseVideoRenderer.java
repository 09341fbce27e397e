/*
 * Stand-in for the OpenTok Android SDK's BaseVideoRenderer (com.opentok.android; see Session.java):
 * only the style names that publishers and subscribers take.
 */
package com.opentok.android;

public abstract class BaseVideoRenderer {
    public static final String STYLE_VIDEO_SCALE = "STYLE_VIDEO_SCALE";
    public static final String STYLE_VIDEO_FILL = "STYLE_VIDEO_FILL";
}
