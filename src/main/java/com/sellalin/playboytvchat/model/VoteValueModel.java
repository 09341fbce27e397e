package com.sellalin.playboytvchat.model;

import com.sellalin.common.dom.DocumentObject;

/**
 * One vote tier of config/votes: an amount of votes and the points it is worth. Both are null
 * until set.
 */
public class VoteValueModel extends DocumentObject {

    private static final long serialVersionUID = 2208374562179315410L;

    public static final String TAG = "VoteValueModel";

    private Integer mAmount = null;
    private Integer mPoints = null;

    public VoteValueModel() {
        super(TAG);
    }

    public void setAmount(Integer amount) {
        this.mAmount = amount;
    }

    public Integer getAmount() {
        return mAmount;
    }

    public void setPoints(Integer points) {
        this.mPoints = points;
    }

    public Integer getPoints() {
        return mPoints;
    }
}
