/*
 * Looks up the points price of sending a message by choosing a wallet product id from three
 * inputs: the message type, whether discounts apply and the user's tier. Each of the four types
 * has six product ids. The chosen product's points value is returned as a string, or null when the
 * type is unknown, the product is missing or it has no points.
 */
package com.sellalin.playboytvchat.utils;

import android.util.Log;

import com.sellalin.playboytvchat.model.WalletModel;
import com.sellalin.playboytvchat.model.WalletProductModel;

public class PointsCostCalculator {

    /**
     * Get cost in points of message
     */
    public static final String getPointsCost(WalletModel w, String messageType,
            boolean discountsAvailable, boolean isVip, boolean freeMessaging) {
        WalletProductModel p = null;
        Log.i("WalletPointsUtils", "getPointsCost: " + messageType);
        // messageType must not be null; matching ignores case, so "Photo" and "PHOTO" both select
        // the photo branch.
        if (messageType.equalsIgnoreCase("text")) {
            if (discountsAvailable) {
                // isVip is checked before freeMessaging, so a VIP with free messaging gets the VIP
                // product; example: text with discounts, isVip true and freeMessaging true picks
                // 605.
                if (isVip) {
                    p = w.findProductByProductId(605);
                } else if (freeMessaging) {
                    p = w.findProductByProductId(603);
                } else {
                    p = w.findProductByProductId(599);
                }
            } else {
                if (isVip) {
                    p = w.findProductByProductId(600);
                } else if (freeMessaging) {
                    p = w.findProductByProductId(598);
                } else {
                    p = w.findProductByProductId(604);
                }
            }
        } else if (messageType.equalsIgnoreCase("photo")) {
            if (discountsAvailable) {
                if (isVip) {
                    p = w.findProductByProductId(643);
                } else if (freeMessaging) {
                    p = w.findProductByProductId(642);
                } else {
                    p = w.findProductByProductId(641);
                }
            } else {
                if (isVip) {
                    p = w.findProductByProductId(640);
                } else if (freeMessaging) {
                    p = w.findProductByProductId(639);
                } else {
                    p = w.findProductByProductId(638);
                }
            }
        } else if (messageType.equalsIgnoreCase("video")) {
            if (discountsAvailable) {
                if (isVip) {
                    p = w.findProductByProductId(649);
                } else if (freeMessaging) {
                    p = w.findProductByProductId(648);
                } else {
                    p = w.findProductByProductId(647);
                }
            } else {
                if (isVip) {
                    p = w.findProductByProductId(646);
                } else if (freeMessaging) {
                    p = w.findProductByProductId(645);
                } else {
                    p = w.findProductByProductId(644);
                }
            }
        } else if (messageType.equalsIgnoreCase("audio")) {
            if (discountsAvailable) {
                if (isVip) {
                    p = w.findProductByProductId(637);
                } else if (freeMessaging) {
                    p = w.findProductByProductId(636);
                } else {
                    p = w.findProductByProductId(635);
                }
            } else {
                if (isVip) {
                    p = w.findProductByProductId(634);
                } else if (freeMessaging) {
                    p = w.findProductByProductId(633);
                } else {
                    p = w.findProductByProductId(632);
                }
            }
        } else {
            // Unknown types never touch w, so w may be null only on this path; for the four known
            // types a null wallet throws.
            Log.e("WalletPointsUtils",
                    "message type NOT found - please check the available types [text, photo, video, audio]");
        }

        // Example: "audio" without discounts, not VIP and not free messaging looks up 632; if the
        // wallet lacks that product the method returns null rather than a price.
        if (p != null && p.getPoints() != null) {
            return p.getPoints().toString();
        }
        return null;
    }
}
