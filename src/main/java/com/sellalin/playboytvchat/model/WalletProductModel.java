/*
 * Carries one wallet product's content id, product id, points and description on top of
 * DocumentObject; each field starts null until its setter runs.
 */
package com.sellalin.playboytvchat.model;

import com.sellalin.common.dom.DocumentObject;

public class WalletProductModel extends DocumentObject {

    private static final long serialVersionUID = 6517928649521963347L;

    public static final String TAG = "WalletProductModel";

    private Integer mContentId = null;
    private Integer mProductId = null;
    private Integer mPoints = null;
    private String mDescription = null;
    
    public WalletProductModel() {
        super(TAG);
    }

    public void setContentId(Integer contentId) {
        this.mContentId = contentId;
    }
    
    public Integer getContentId() {
        return mContentId;
    }

    public void setProductId(Integer productId) {
        this.mProductId = productId;
    }

    public Integer getProductId() {
        return mProductId;
    }

    public void setPoints(Integer points) {
        this.mPoints = points;
    }
    
    public Integer getPoints() {
        return mPoints;
    }

    public void setDescription(String description) {
        this.mDescription = description;
    }
    
    public String getDescription() {
        return mDescription;
    }
    
    /**
     * Joins description, product id, content id and points with single spaces, printing "null" for
     * any unset field. Example: "Gold", 7, 12 and 100 give "Gold 7 12 100".
     */
    @Override
    public String toString() {
        return mDescription + " " + mProductId + " " + mContentId + " " + mPoints;
    }
}
