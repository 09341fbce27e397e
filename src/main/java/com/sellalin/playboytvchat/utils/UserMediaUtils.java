/*
 * Builds a photo URL by joining prefix, a slash and the stored photo name for the requested size.
 * Returns null when prefix is null or empty, when the user has no photos, or when no photo exists
 * at or below the requested size.
 */
package com.sellalin.playboytvchat.utils;

import com.sellalin.playboytvchat.model.UserModel;

public class UserMediaUtils {

    public static String buildPhotoUrl(String prefix, UserModel userModel, Type photoSize) {

        String url = null;
        if ( prefix != null && !prefix.isEmpty() ) {
            if ( userModel.getPhotos() != null ) {

                // Falls back to the next smaller size when a photo is missing.
                switch ( photoSize ) {
                    case XLARGE:

                        if ( userModel.getPhotos().hasXLargePhoto() ) {
                            url = prefix + "/" + userModel.getPhotos().getXLarge();
                            break;
                        }
                    case LARGE:

                        if ( userModel.getPhotos().hasLargePhoto() ) {
                            url = prefix + "/" + userModel.getPhotos().getLarge();
                            break;
                        }
                    case MEDIUM:

                        if ( userModel.getPhotos().hasMediumPhoto() ) {
                            url = prefix + "/" + userModel.getPhotos().getMedium();
                            break;
                        }
                    case SMALL:

                        // SMALL is the last step, so without a small photo the url stays null.
                        if ( userModel.getPhotos().hasSmallPhoto() ) {
                            url = prefix + "/" + userModel.getPhotos().getSmall();
                        }
                }
            }
        }
        return url;
    }

    public enum Type {
        SMALL, MEDIUM, LARGE, XLARGE
    }
}
