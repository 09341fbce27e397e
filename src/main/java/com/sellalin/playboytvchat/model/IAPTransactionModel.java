/*
 * Holds the outcome of one in-app purchase transaction: its transaction and product identifiers, a
 * status code and a message, each set and read on its own through plain accessors.
 */
package com.sellalin.playboytvchat.model;

import com.sellalin.common.dom.DocumentObject;

public class IAPTransactionModel extends DocumentObject {
	public static final String TAG = IAPTransactionModel.class.getSimpleName();
	
	private static final long serialVersionUID = -4442040346565410267L;
	
	private String mTransactionID = null;
	/**
	 * Boxed so that a status that was never set stays null and can be told apart from any numeric
	 * code.
	 */
	private Integer mStatus = null;
	private String mProductID = null;
	private String mMessage = null;
	
	
	public IAPTransactionModel() {
		super("IAPTransactionModel");
	}

	public void setTransactionID(String transID) {
		this.mTransactionID = transID;
	}
	public String getTransactionID() {
		return mTransactionID;
	}
	
	public void setStatus(Integer status) {
		this.mStatus = status;
	}
	public Integer getStatus() {
		return mStatus;
	}
	
	public void setProductID(String productID) {
		this.mProductID = productID;
	}
	public String getProductID() {
		return mProductID;
	}
	
	public void setMessage(String message) {
		this.mMessage = message;
	}
	public String getMessage() {
		return mMessage;
	}

}
