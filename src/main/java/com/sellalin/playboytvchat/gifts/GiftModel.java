/*
 * Serializable document object that holds one gift's product id, description, image path, point
 * cost and count; each field stays null until it is set.
 */
package com.sellalin.playboytvchat.gifts;

import com.sellalin.common.dom.DocumentObject;

public class GiftModel extends DocumentObject {
    public static final String TAG = "GiftModel";
    private static final long serialVersionUID = 188703195187094706L;

    /**
     * Boxed types, so an unset value is null rather than zero.
     */
    private Long mProductId = null;
    private String mDescription = null;
    private String mPath = null;
    private Integer mPoints = null;
    private Integer mCount = null;

    public GiftModel() {
        super(TAG);
    }

    public void setProductId(Long id) {
        mProductId = id;
    }

    public Long getProductId() {
        return mProductId;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setPath(String path) {
        mPath = path;
    }

    public String getPath() {
        return mPath;
    }

    public void setPoints(Integer points) {
        mPoints = points;
    }

    public Integer getPoints() {
        return mPoints;
    }

    public Integer getCount() {
        return mCount;
    }

    public void setCount(Integer count) {
        this.mCount = count;
    }

    public boolean hasCount() {
        // True only for a count above zero; a null, zero or negative count gives false.
        return mCount != null && mCount > 0;
    }
}
