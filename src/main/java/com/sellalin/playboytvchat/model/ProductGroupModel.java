/*
 * Ties a quantity bracket to a wallet product and an in-app purchase product, reports whether
 * either product is active, and orders groups by bracket. A group is valid only when it has a
 * wallet product and a positive bracket. The in-app product plays no part in that check.
 */
package com.sellalin.playboytvchat.model;

import com.sellalin.common.dom.DocumentObject;

public class ProductGroupModel extends DocumentObject implements Comparable<ProductGroupModel> {
	public static final String TAG = "ProductGroupModel";

	private static final long serialVersionUID = -7731606404493715530L;
	
	private Integer					mQuantityBracket = null;
	private ProductWalletModel		mProductWalletModel = null;
	private ProductIAPModel			mProductIAPModel = null;

	public ProductGroupModel() {
		super(TAG);
	}
	
	public void setQuantityBracket(Integer quantityBracket) { mQuantityBracket = quantityBracket; }
	public Integer getQuantityBracket() { return mQuantityBracket; }
	
	public void setProductWalletModel(ProductWalletModel walletModel) { mProductWalletModel = walletModel; }
	public ProductWalletModel getProductWalletModel() { return mProductWalletModel; }
	
	public void setProductIAPModel(ProductIAPModel iapModel) { mProductIAPModel = iapModel; }
	public ProductIAPModel getProductIAPModel() { return mProductIAPModel; }
	/**
	 * Requires the in-app product to exist and to carry a product id.
	 */
	public boolean hasProductIAPModel(){return mProductIAPModel != null && mProductIAPModel.getProductID() != null;}
	/**
	 * The wallet product is checked first, then the in-app product. Either one being active is
	 * enough.
	 */
	public boolean isActive() {
		if (mProductWalletModel != null && mProductWalletModel.isActive())
			return true;
		
		if (mProductIAPModel != null && mProductIAPModel.isActive())
			return true;
		
		return false;
	}
	
	public boolean isIapActive() {
		if (mProductIAPModel != null && mProductIAPModel.isActive())
			return true;
		
		return false;
	}
	
	/**
	 * Equal brackets give 0, a larger bracket gives 1 and any other case gives -1, so sorting is
	 * ascending by bracket. Example: 5 against 10 gives -1.
	 */
	@Override
	public int compareTo(ProductGroupModel productGroup) {
		if (mQuantityBracket == productGroup.getQuantityBracket()
				|| (mQuantityBracket != null && mQuantityBracket.equals(productGroup.getQuantityBracket())))
			return 0;
		
		if (mQuantityBracket > productGroup.getQuantityBracket())
			return 1;
		
		return -1;
	}
	
	/**
	 * Example: a bracket of 0 or null gives false even when a wallet product is present.
	 */
	public boolean isValid() {
		if (mProductWalletModel != null && mQuantityBracket != null && mQuantityBracket > 0)
			return true;
		
		return false;
	}
	
	
}
