/*
 * Pairs the Ampay and Google variants of one membership quantity and orders groups for display.
 * Each has-method reports a product only when it is present and active, and compareTo relies on
 * those checks.
 */
package com.sellalin.playboytvchat.model;

import com.sellalin.common.dom.DocumentObject;

public class MembershipProductGroupModel extends DocumentObject implements Comparable<MembershipProductGroupModel> {
	public static final String TAG = MembershipProductGroupModel.class.getSimpleName();
	
	private static final long serialVersionUID = -5003820867573190914L;
	private Integer mQuantity = null;
	private MembershipAmpayProduct mAmpayProduct;
	private MembershipGoogleProduct mGoogleProduct;
	
	public MembershipProductGroupModel() {
		super("MembershipProductGroupModel");
	}
	
	
	public Integer getQuantity() {
		return mQuantity;
	}
	public void setQuantity(Integer quantity) {
		this.mQuantity = quantity;
	}

	public MembershipAmpayProduct getAmpayProduct() {
		return mAmpayProduct;
	}
	public void setAmpayProduct(MembershipAmpayProduct ite) {
		this.mAmpayProduct = ite;
	}

	public MembershipGoogleProduct getGoogleProduct() {
		return mGoogleProduct;
	}
	public void setGoogleProduct(MembershipGoogleProduct ite) {
		this.mGoogleProduct = ite;
	}
	public boolean hasAmpayProduct() {
		if (mAmpayProduct != null) return mAmpayProduct.isActive();
		return false;
	}
	public boolean hasGoogleProduct() {
		if (mGoogleProduct != null) return mGoogleProduct.isActive();
		return false;
	}

	// sorts models by most expensive first
	@Override
	public int compareTo(MembershipProductGroupModel that) {
		// Reading the values through getValue applies its division of amounts above 100 before
		// they are compared.
		if (this.hasAmpayProduct() && (this.mAmpayProduct.getValue() != null)
				&& that.hasAmpayProduct() && (that.mAmpayProduct.getValue() != null)) {
			// The operands are swapped to get descending order: with values 9.99 and 4.99, the
			// 9.99 group comes first.
			return that.mAmpayProduct.getValue().compareTo(this.getAmpayProduct().getValue());
		} else if (this.hasGoogleProduct()) {
			// When the prices cannot be compared, a group with an active Google product goes first
			// and any other group goes last.
			return -1;
		}
		return 1;
	}
}
