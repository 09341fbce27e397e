/*
 * Describes one in-app-purchase product: server-side flags and texts, plus a price string filled
 * in afterwards through setPrice. Activity is read two ways, a loose isActive and a strict
 * isServerProductEnabled. Instances sort by quantity, so product lists come out smallest first.
 */
package com.sellalin.playboytvchat.model;

import com.sellalin.common.dom.DocumentObject;

public class ProductIAPModel extends DocumentObject implements Comparable<ProductIAPModel> {

	public static final String TAG = "ProductIAPModel";
	
	private static final long serialVersionUID = -5504414034481118499L;

	private String mProductID = null;
	private Integer mActive = null;	
	private Integer mQuantity = null;
	private Integer mHasContributor = null;
	private Integer mContributorID = null;
	private Integer mContributorStatus = null;
	private String mTitle = null;
	private Integer mDiscount = null;
	private String mDescription = null;
	/**
	 * Filled separately from the other fields, for example by
	 * ProductGroupsModel.updateIAPProductPrice; hasPrice is false while it is null or empty.
	 */
	private String mPrice;
	
	public ProductIAPModel() {
		super(TAG);
	}
	
	public void setProductID(String theValue) {
		mProductID = theValue;
	}
	
	public String getProductID() {
		return mProductID;
	}
	
	public void setActive(Integer theValue) {
		mActive = theValue;
	}
	
	public Integer getActive() {
		return mActive;
	}
	
	public boolean isActive() {
		return ((mActive != null) && (mActive > 0));
	}
	
	public void setQuantity(Integer theQuantity) {
		this.mQuantity = theQuantity;
	}
	
	public Integer getQuantity() {
		return mQuantity;
	}
	
	public void setHasContributor(Integer theValue) {
		this.mHasContributor = theValue;
	}
	
	public Integer getHasContributor() {
		return mHasContributor;
	}
	
	public void setContributorID(Integer theValue) {
		this.mContributorID = theValue;
	}
	
	public Integer getContributorID() {
		return mContributorID;
	}
	
	public void setContributorStatus(Integer theValue) {
		this.mContributorStatus = theValue;
	}
	
	public Integer getContributorStatus() {
		return mContributorStatus;
	}
	
	public void setTitle(String theTitle) {
		this.mTitle = theTitle;
	}
	
	public String getTitle() {
		return mTitle;
	}
	
	public void setDiscount(Integer theDiscount) {
		mDiscount = theDiscount;
	}
	
	public Integer getDiscount() {
		return mDiscount;
	}
	
	public void setDescription(String theDescription) {
		mDescription = theDescription;
	}
	
	public String getDescription() {
		return mDescription;
	}

	/**
	 * Stricter than isActive: the active, contributor and contributor-status flags must each equal
	 * exactly 1. An active value of 2 passes isActive but fails here, and a null flag yields
	 * false.
	 */
	public Boolean isServerProductEnabled() {
		return ((mActive != null) && (mActive == 1)) &&
			   ((mHasContributor != null) && (mHasContributor == 1)) &&
			   ((mContributorStatus != null) && (mContributorStatus == 1));
	}

	public String getPrice() {
		return mPrice;
	}

	public void setPrice(String thePrice) {
		mPrice = thePrice;
	}

	public boolean hasPrice() {
		return ((mPrice != null) && (mPrice.length() > 0));
	}
	
	@Override
	public int compareTo(ProductIAPModel theIAPModel) {
		// The identity test catches two nulls or a shared Integer instance, and equals covers
		// equal values held in distinct objects. If only one quantity is null, the unboxing below
		// throws NullPointerException.
		if (this.mQuantity == theIAPModel.getQuantity()
				|| (this.mQuantity != null && this.mQuantity.equals(theIAPModel.getQuantity()))) {
			return 0;
		}
		// Ascending order: a quantity of 10 against 25 gives -1.
		return (this.mQuantity > theIAPModel.getQuantity()) ? 1 : -1;
	}
}
