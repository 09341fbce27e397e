/*
 * Callback that receives a single chosen path string through onPathChosen.
 */
package com.sellalin.playboytvchat.camera.utils;

public interface PathListener {

    public void onPathChosen(String path);
}
