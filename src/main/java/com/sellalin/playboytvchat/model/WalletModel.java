/*
 * Holds two lists of wallet products, one of products and one of contributors, both created empty
 * in the constructor, plus a last-updated time. Products can be found by product id or content id;
 * both lookups scan the products list only, never the contributors.
 */
package com.sellalin.playboytvchat.model;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class WalletModel extends DataModel {

    private static final long serialVersionUID = 4313670310962008648L;

    public static final String TAG = "WalletModel";

    private List<WalletProductModel> mProducts = null;
    private List<WalletProductModel> mContributors = null;

    /**
     * Stays 0 until setLastUpdated is called.
     */
    private long mLastUpdated = 0;

    public WalletModel() {
        super(TAG);
        mProducts = new ArrayList<WalletProductModel>();
        mContributors = new ArrayList<WalletProductModel>();
    }

    public void addProduct(WalletProductModel product) {
        mProducts.add(product);
    }
    
    public void addContributor(WalletProductModel contributor) {
        mContributors.add(contributor);
    }
    
    public List<WalletProductModel> getProducts() {
        return mProducts;
    }
    
    public boolean hasProducts() {
        return mProducts != null
            && mProducts.size() > 0;
    }
    
    /**
     * Logs each product's content id and points at info level, in list order.
     */
    public void printProducts() {
        for (WalletProductModel product : mProducts) {
            Log.i(TAG, "contentId: " + product.getContentId() + " for " + product.getPoints());
        }
    }
    
    public List<WalletProductModel> getContributors() {
        return mContributors;
    }
    
    public boolean hasContributors() {
        return mContributors != null
            && mContributors.size() > 0;
    }

    /**
     * Returns the first product whose id matches, or null; a stored product with a null product id
     * throws NullPointerException when it is unboxed for the comparison.
     */
    public WalletProductModel findProductByProductId(int productId) {
        for (WalletProductModel product : getProducts()) {
            if (product.getProductId() == productId) {
                return product;
            }
        }
        return null;
    }

    /**
     * Same scan keyed on content id, with the same first-match, null-result and unboxing rules.
     */
    public WalletProductModel findProductByContentId(int contentId) {
        for (WalletProductModel product : getProducts()) {
            if (product.getContentId() == contentId) {
                return product;
            }
        }
        return null;
    }
    
    public long getLastUpdated() {
        return this.mLastUpdated;
    }
    
    public void setLastUpdated(long mLastUpdated) {
        this.mLastUpdated = mLastUpdated;
    }
}
