/*
 * Holds the product groups offered for purchase, together with a reference id. Groups are added
 * and then sorted with the group compareTo, and prices for Google products are filled in later by
 * product id.
 */
package com.sellalin.playboytvchat.model;

import com.sellalin.common.dom.DocumentObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MembershipProductsModel extends DocumentObject {
	public static final String TAG = MembershipProductsModel.class.getSimpleName();
	
	private static final long serialVersionUID = -1785115794502876743L;

	private List<MembershipProductGroupModel> mProductGroups = new ArrayList<MembershipProductGroupModel>(); 
	private String mReferenceId;
	
	public MembershipProductsModel() {		
		super("MembershipProductsModel");
	}
	
	public String getReferenceId() {
		return mReferenceId;
	}
	public void setReferenceId(String referenceId) {
		this.mReferenceId = referenceId;
	}

	public List<MembershipProductGroupModel> getProductGroups() {
		return mProductGroups;
	}
	public void addProductGroup(MembershipProductGroupModel prod) {
		mProductGroups.add(prod);
	}
	
	public boolean hasProductGroups() {
		return (mProductGroups != null && mProductGroups.size() > 0);
	}
	
	public void sortProducts() {
		// Sorts the stored list in place, so lists already returned by getProductGroups see the
		// new order.
		Collections.sort(mProductGroups);
	}

    public void updateIAPProductPrice(String productID, String price) {
        for (MembershipProductGroupModel grp : this.mProductGroups) {
            if (grp.hasGoogleProduct()) {
                MembershipGoogleProduct googleProd = grp.getGoogleProduct();
                // Updates every active Google product whose id matches; that id must not be null,
                // since equals is called on it.
                if (googleProd.getProductId().equals(productID)) {
                    googleProd.setPrice(price);
                }
            }
        }
    }


	@Override
	public void reset() {
		this.mReferenceId = null;
		// Replaces the list rather than clearing it, so a list handed out earlier keeps its old
		// groups.
		this.mProductGroups = new ArrayList<MembershipProductGroupModel>();
		
	}

}
