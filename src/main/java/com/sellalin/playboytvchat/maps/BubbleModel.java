package com.sellalin.playboytvchat.maps;

import java.io.Serializable;

/**
 * One map bubble from a "bubbles" document: the number of members gathered at a point.
 */
public class BubbleModel implements Serializable {

    private static final long serialVersionUID = 1L;

    private Integer number = null;
    private String latitude = null;
    private String longitude = null;

    public void setNumber(Integer number) {
        this.number = number;
    }

    /**
     * A bubble whose "num" was missing counts 0 members.
     */
    public int getNumber() {
        return number != null ? number : 0;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public String getLongitude() {
        return longitude;
    }
}
