/*
 * Data model that keeps GiftModel entries in insertion order and looks them up by id.
 */
package com.sellalin.playboytvchat.gifts;

import com.sellalin.playboytvchat.model.DataModel;

import java.util.ArrayList;
import java.util.List;

public class GiftsModel extends DataModel {

	public static final String TAG = "GiftsModel";
    private static final long serialVersionUID = -6097822577859302081L;

    public static final int HOT = 1;
    public static final int TEDDY = 2;
    public static final int CHAMPAGNE = 3;
    public static final int KISS = 4;
    public static final int ROSES = 5;
    public static final int HUG = 6;
    public static final int UNDERWEAR = 7;
    public static final int COFFEE = 8;






    private List<GiftModel> gifts = new ArrayList<GiftModel>();

    public GiftsModel() {
    	super(TAG);
    }

    public List<GiftModel> getGifts() {
        return gifts;
    }

    public void addGift(GiftModel gift) {
        gifts.add(gift);
    }

    public boolean hasGifts() {
        return (gifts != null) && (gifts.size()>0);
    }

    public GiftModel getGift(long id) {
        for (GiftModel gift : gifts) {
            // A linear scan that returns the first gift whose id matches. With duplicate ids the
            // earlier gift wins, and no match returns null.
            if (gift.getId() == id) return gift;
        }
        return null;
    }



    @Override
    public void reset() {
        // Reset swaps in a new empty list instead of clearing the old one, so a list already
        // returned by getGifts keeps its old entries.
        gifts = new ArrayList<GiftModel>();
    }
}
