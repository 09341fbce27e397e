package com.sellalin.playboytvchat.utils;

import com.sellalin.playboytvchat.model.DataModel;

public class PhotoPathHelper {

    /**
     * Get path to member photos, or null when there is no model
     */
    public static String getPhotosPath(DataModel m) {
        // A null model gives null rather than an exception, so callers must check the result.
        String photo = null;
        if (m != null) {
            photo = m.getPhotosPath();
        }
        return photo;
    }
}
