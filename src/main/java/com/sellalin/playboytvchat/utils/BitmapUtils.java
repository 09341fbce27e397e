package com.sellalin.playboytvchat.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Bitmaps of files on the device.
 */
public class BitmapUtils {

    /**
     * The image in the file at path, or null when it is not an image that can be decoded.
     */
    public static Bitmap loadBitmapFromPath(String path) {
        return BitmapFactory.decodeFile(path);
    }
}
