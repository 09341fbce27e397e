package com.sellalin.playboytvchat.camera.utils;

/**
 * A request to take one picture from the running preview; the picture is saved by the request's
 * CameraHelper.
 */
public class PreviewRequest {

    private final CameraHelper host;

    public PreviewRequest(CameraHelper host) {
        this.host = host;
    }

    CameraHelper getHost() {
        return host;
    }
}
