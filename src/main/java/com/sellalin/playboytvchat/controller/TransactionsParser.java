/*
 * Collects verified in-app purchases from a <transactions> element into the application-wide
 * transactions model taken at construction. Each <transaction> start only logs its id, status and
 * message; an <order> inside it builds a pending purchase from its attributes, and the transaction
 * end adds that purchase to the model. The pendingPurchase field carries the purchase from the
 * order handler to the enclosing transaction handler.
 */
package com.sellalin.playboytvchat.controller;

import android.util.Log;

import com.sellalin.common.response.ElementHandler;
import com.sellalin.playboytvchat.iap.AFLIAPConsts;
import com.sellalin.playboytvchat.iap.NonceTracker;
import com.sellalin.playboytvchat.model.ApplicationModel;
import com.sellalin.playboytvchat.model.IAPTransactionsModel;

/**
 * Parses the verified in-app purchase transactions.
 */
public class TransactionsParser extends ElementHandler {
	private IAPTransactionsModel transactionsModel = null;
	private NonceTracker.PurchaseInfo pendingPurchase = null;
	
	public TransactionsParser() {
		super("transactions");
		transactionsModel = ApplicationModel.getInstance().getIAPTransactionsModel();
		ElementHandler eh = createTransactionElement();
		addChild(eh);
	}
	
	public ElementHandler createTransactionElement() {
		ElementHandler transactionElm = new ElementHandler("transaction") {
			@Override
			public void onElementStart() {
				// These values are only logged; nothing from the transaction element itself
				// reaches the model.
				String orderID = getAttributeValue("id");
				Integer status = getIntAttribute("status");
				String message = getAttributeValue("message");				
				Log.i("IAPTransactionsParser", "orderID: "+orderID + ", Status: " + status + ", Message: " + message);
			}

			@Override
			public void onElementEnd() {
				// A transaction without an order adds nothing, and clearing afterwards keeps one
				// transaction's order from being added again by the next.
				if (pendingPurchase != null) {
					transactionsModel.addVerifiedPurchase(pendingPurchase);
				}
				pendingPurchase = null;
			}
		};

		ElementHandler orderEH = new ElementHandler("order") {
			@Override
			public void onElementStart() {
 
				// The integer purchaseState attribute is converted through the enum's own
				// valueOf(int) lookup.
				AFLIAPConsts.PurchaseState purchaseState = AFLIAPConsts.PurchaseState.valueOf(getIntAttribute("purchaseState").intValue());
				String productID = getAttributeValue("productId");
				Long purchaseTime = getLongAttribute("purchaseTime");
				String orderID = getAttributeValue("orderId");
				String notificationID = getAttributeValue("notificationId");
				
				Log.i("IAPTransactionsParser", "purchaseState: "+purchaseState + ", productId: " + productID + 
											   ", purchaseTime: " + purchaseTime+ ", orderId: " + orderID +
											   ", notificationId: " + notificationID);
				
				// If a transaction holds several orders, only the last one is kept.
				// The order carries no package name; the notification id has no place in PurchaseInfo.
				pendingPurchase = new NonceTracker.PurchaseInfo(purchaseState, orderID, null, productID, purchaseTime, null);
			}
		};		
		transactionElm.addChild(orderEH);
		return transactionElm;
	}	
}
