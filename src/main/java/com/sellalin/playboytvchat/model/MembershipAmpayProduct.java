/*
 * Describes one purchasable membership product with its id, quantity, price value and currency,
 * title, description, discount text and active flag. The price is normalized when read, and the
 * active flag is stored as an integer in which only 1 counts as active.
 */
package com.sellalin.playboytvchat.model;

import com.sellalin.common.dom.DocumentObject;

public class MembershipAmpayProduct extends DocumentObject {
	public static final String TAG = MembershipAmpayProduct.class.getSimpleName();
	
	private static final long serialVersionUID = -4072993512969070168L;
	
	private String mProductId;
	private Integer mQuantity;
	private Double mValue;
	private String mCurrencyCode;
	private String mTitle;
	private String mDescription;
	private String mDiscount;
	private Integer mActive;
	
	public MembershipAmpayProduct() {
		super("MembershipAmpayProduct");
	}

	
	public String getProductId() {
		return mProductId;
	}
	public void setProductId(String productId) {
		this.mProductId = productId;
	}

	public void setActive(Integer active) {
		this.mActive = active;
	}
	public boolean isActive() {
		// A null flag or any value other than 1 means inactive.
		return this.mActive != null && this.mActive == 1;
	}

	
	public Integer getQuantity() {
		return mQuantity;
	}
	public void setQuantity(Integer value) {
		this.mQuantity = value;
	}

	
	public Double getValue() {
        if (mValue != null) {
            // Values above 100 are divided by 100, so 499.0 becomes 4.99; the result is written
            // back into mValue, so the next read sees the divided value.
            if (mValue > 100.0) {
                mValue = mValue / 100.0;
            }
        }

		return mValue;
	}
	public void setValue(Double value) {
		this.mValue = value;
	}

	
	public String getCurrencyCode() {
		return mCurrencyCode;
	}
	public void setCurrencyCode(String currencyCode) {
		this.mCurrencyCode = currencyCode;
	}

    public String getTitle() {
		return mTitle;
	}
	public void setTitle(String title) {
		this.mTitle = title;
	}

	
	public String getDescription() {
		return mDescription;
	}
	public void setDescription(String description) {
		this.mDescription = description;
	}

	
	public String getDiscount() {
		return mDiscount;
	}
	public void setDiscount(String discount) {
		this.mDiscount = discount;
	}

}
