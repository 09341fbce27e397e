/*
 * Holds product groups together with an account balance and a reference ID, and derives two sorted
 * views from the full list. The first view holds groups that are both active and valid; the second
 * holds the in-app-purchase products of groups whose IAP side is active. updateIAPProductPrice
 * writes store prices through that second view, so only products reachable through it get a price.
 */
package com.sellalin.playboytvchat.model;

import com.sellalin.common.dom.DocumentCollection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ProductGroupsModel extends DocumentCollection<ProductGroupModel> {

	public static final String TAG = "ProductGroupsModel";

	private static final long serialVersionUID = -1907907854555328751L;

	private Integer mBalance = null;
	private Integer mReferenceID = null;
	
	public ProductGroupsModel() {
		super(TAG);
	}
	
	public void setBalance(Integer theBalance) {
		mBalance = theBalance;
	}
	
	public Integer getBalance() {
		return mBalance;
	}
	
	public void setReferenceID(Integer theReferenceID) {
		mReferenceID = theReferenceID;
	}
	
	public Integer getReferenceID() {
		return mReferenceID;
	}
	
	public void updateIAPProductPrice(String theProductID, String theProductPrice) {
		// Only IAP products of IAP-active groups are visited, so any others keep their old price.
		// Every product whose ID matches is updated, not just the first.
		ArrayList<ProductIAPModel> myList = getIapActiveList();
		for (ProductIAPModel myModel: myList) {
			if (myModel.getProductID().equals(theProductID)) {
				myModel.setPrice(theProductPrice);
			}
		}
	}
	
	public ArrayList<ProductGroupModel> getActiveList() {
		ArrayList<ProductGroupModel> myList = new ArrayList<ProductGroupModel>();
		List<ProductGroupModel> myAllList = this.getList();
		for (ProductGroupModel myModel: myAllList) {
			if (myModel.isActive() && myModel.isValid()) {
				myList.add(myModel);
			}
		}
		// The order comes from ProductGroupModel's own compareTo.
		Collections.sort(myList);
		return myList;
	}
	
	public ArrayList<ProductIAPModel> getIapActiveList() {
		ArrayList<ProductIAPModel> myIapList = new ArrayList<ProductIAPModel>();
		List<ProductGroupModel> myAllList = this.getList();
		for (ProductGroupModel myModel: myAllList) {
			if (myModel.hasProductIAPModel()) {
				if (myModel.isIapActive()) {
					myIapList.add(myModel.getProductIAPModel());
				}
			}
		}
		// Sorted by ascending quantity through ProductIAPModel.compareTo.
		Collections.sort(myIapList);
		return myIapList;
	}
	
}
