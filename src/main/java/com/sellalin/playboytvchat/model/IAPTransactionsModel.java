/*
 * Collects purchase transactions and the purchases recorded as verified in two separate lists,
 * both created empty in the constructor so the add methods never meet a null list.
 */
package com.sellalin.playboytvchat.model;

import com.sellalin.common.dom.DocumentObject;
import com.sellalin.playboytvchat.iap.NonceTracker;

import java.util.ArrayList;

public class IAPTransactionsModel extends DocumentObject {
	public static final String TAG = IAPTransactionsModel.class.getSimpleName();
	
	private static final long serialVersionUID = -5872522368951947519L;
	
	private ArrayList<IAPTransactionModel> mTransactions = null;
	private ArrayList<NonceTracker.PurchaseInfo> mVerifiedPurchases = null;
	
	public IAPTransactionsModel() {
		super("IAPTransactionsModel");

		mTransactions = new ArrayList<IAPTransactionModel>();
		mVerifiedPurchases = new ArrayList<NonceTracker.PurchaseInfo>();
	}
	
	/**
	 * Appends without checking for duplicates, so the same transaction added twice appears twice.
	 */
	public void addTransaction(IAPTransactionModel trans) {
		mTransactions.add(trans);
	}
	/**
	 * Returns the live list, so changes made by the caller show up in this model.
	 */
	public ArrayList<IAPTransactionModel> getTransactions() {
		return mTransactions;
	}
	
	public void addVerifiedPurchase(NonceTracker.PurchaseInfo purchase) {
		mVerifiedPurchases.add(purchase);
	}
	public ArrayList<NonceTracker.PurchaseInfo> getVerifiedPurchases() {
		return mVerifiedPurchases;
	}

}
