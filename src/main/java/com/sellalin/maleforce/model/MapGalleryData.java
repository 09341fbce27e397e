package com.sellalin.maleforce.model;

import com.sellalin.playboytvchat.model.UserModel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The point the map settled on and the members shown there, handed to the map gallery as the
 * "DATA" extra.
 */
public class MapGalleryData implements Serializable {

    private static final long serialVersionUID = 1L;

    private final ArrayList<UserModel> users;
    private float latitude;
    private float longitude;

    public MapGalleryData(List<UserModel> users) {
        // Copied into an ArrayList, so the extra stays serializable whatever list is passed.
        this.users = users != null ? new ArrayList<UserModel>(users) : new ArrayList<UserModel>();
    }

    public float getLatitude() {
        return latitude;
    }

    public void setLatitude(float latitude) {
        this.latitude = latitude;
    }

    public float getLongitude() {
        return longitude;
    }

    public void setLongitude(float longitude) {
        this.longitude = longitude;
    }
}
