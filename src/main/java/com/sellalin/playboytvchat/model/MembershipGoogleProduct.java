/*
 * Describes one Google membership product: its id, quantity, value, title, description, discount
 * text and active flag, plus a price string that is filled in apart from the rest, as
 * MembershipProductsModel.updateIAPProductPrice shows.
 */
package com.sellalin.playboytvchat.model;

import com.sellalin.common.dom.DocumentObject;

public class MembershipGoogleProduct extends DocumentObject {
	public static final String TAG = MembershipGoogleProduct.class.getSimpleName();
	private static final long serialVersionUID = 3956899911164656940L;
	private String mProductId;
	private Integer mQuantity;
	private Double mValue;
	private String mTitle;
	private String mDescription;
	private String mDiscount;
	private Integer mActive;
	/**
	 * Unlike mValue, this is kept as text exactly as given.
	 */
	private String price;
	public MembershipGoogleProduct() {
		super("MembershipGoogleProduct");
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
	/**
	 * Only a stored 1 counts as active; null or any other number is inactive, and an inactive
	 * product makes its group report no Google product.
	 */
	public boolean isActive() {
		return this.mActive != null && this.mActive == 1;
	}
	public Integer getQuantity() {
		return mQuantity;
	}
	public void setQuantity(Integer value) {
		this.mQuantity = value;
	}
	public Double getValue() {
		return mValue;
	}
	public void setValue(Double value) {
		this.mValue = value;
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
	public String getPrice() {
		return price;
	}
	public void setPrice(String price) {
		this.price = price;
	}
	/**
	 * True only once a non-empty price string has been set.
	 */
	public boolean hasPrice(){
		return price != null && price.length() > 0;
	}
}
