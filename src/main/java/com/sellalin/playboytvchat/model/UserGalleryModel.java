/*
 * Holds a user's photo list and a separately stored total count. addPhoto appends to the list
 * created in the constructor, and sortGalleryPhotos orders it by PhotosModel's natural ordering.
 */
package com.sellalin.playboytvchat.model;

import com.sellalin.common.dom.DocumentObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UserGalleryModel extends DocumentObject {
    private static final long serialVersionUID = -6668645643811633195L;

    private int mTotalPhotos = 0;
    private List<PhotosModel> mPhotos = null;

    public UserGalleryModel() {
        super("UserGalleryModel");
        mPhotos = new ArrayList<>();
    }

    /**
     * Gets total number of photos of the user
     */
    public int getTotalPhotos() {
        return mTotalPhotos;
    }

    /**
     * Stored independently; nothing here ties it to the list's size.
     */
    public void setTotalPhotos(int totalPhotos) {
        this.mTotalPhotos = totalPhotos;
    }

    public List<PhotosModel> getPhotos() {
        // Returns the field itself, so changes made by callers affect this model.
        return mPhotos;
    }

    public void addPhoto(PhotosModel photo) {
        mPhotos.add(photo);
    }

    public boolean hasPhotos() {
        return mPhotos != null && mPhotos.size() > 0;
    }

    public void sortGalleryPhotos() {
        // Sorting is skipped for fewer than two photos.
        if (mPhotos != null && mPhotos.size() > 1) Collections.sort(mPhotos);
    }
}
