/*
 * Describes one wallet product, reusing the inherited ID as its product ID, and orders products by
 * the numeric value of its value string.
 */
package com.sellalin.playboytvchat.model;

import com.sellalin.common.dom.DocumentObject;

public class ProductWalletModel extends DocumentObject implements Comparable<ProductWalletModel> {

	public static final String TAG = "ProductWalletModel";
	
	private static final long serialVersionUID = -1013618387868606744L;

	private Integer mRate = null;
	private Integer mActive = null;
	private String mDescription = null;
	/**
	 * Kept as text but parsed as a number by compareTo, so it must hold a decimal string; null or
	 * non-numeric text makes sorting throw.
	 */
	private String mValue = null;
	private String mDiscount = null;
	private Integer mQuantity = null;
	private String mCurrencyCode = null;
	
	
	public ProductWalletModel() {
		super(TAG);
	}
	
	/**
	 * The product ID and the inherited ID are one value, so setting either one changes both.
	 */
	public void setProductId(Long value) {
		setId(value);
	}
	
	public Long getProductId() {
		return getId();
	}
	
	public void setRate(Integer value) {
		this.mRate = value;
	}
	
	public Integer getRate() {
		return mRate;
	}
	
	public void setDescription(String value) {
		this.mDescription = value;
	}
	
	public String getDescription() {
		return mDescription;
	}
	
	public void setValue(String value) {
		this.mValue = value;
	}
	
	public String getValue() {
		return mValue;
	}
	
	public void setDiscount(String value) {
		this.mDiscount = value;
	}
	
	public String getDiscount() {
		// Never returns null: an unset discount reads as an empty string.
		return (mDiscount == null) ? "" : mDiscount;
	}
	
	public void setQuantity(Integer value) {
		this.mQuantity = value;
	}
	
	public Integer getQuantity() {
		return mQuantity;
	}

	public void setActive(Integer value) {
		this.mActive = value;
	}
	
	public Integer getActive() {
		return mActive;
	}

	public boolean isActive() {
		return ((mActive != null) && (mActive > 0));
	}
	
	public void setCurrencyCode(String value) {
		this.mCurrencyCode = value;
	}
	
	public String getCurrencyCode() {
		return mCurrencyCode;
	}

	@Override
	public int compareTo(ProductWalletModel theProductModel) {
		// Parsing before comparing matters: as text "9.99" would sort after "19.99", but as
		// numbers 9.99 is smaller and gets -1.
		if (Double.valueOf(this.mValue).equals(Double.valueOf(theProductModel.mValue))) {
			return 0;
		} 
		return (Double.valueOf(this.mValue) > Double.valueOf(theProductModel.mValue)) ? 1 : -1;
	}

}
