/*
 * Callback contract for media screens: a refresh request, the index of the chosen dialog button,
 * and the URL of a file that has been cached.
 */
package com.sellalin.playboytvchat.user_managment.media;

public interface MediaCallback {
    void refresh();
    void onDialogResult(int which);
    void onFileObjectCached(String url);
}
