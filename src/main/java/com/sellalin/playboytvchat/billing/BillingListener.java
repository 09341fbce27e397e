package com.sellalin.playboytvchat.billing;

import com.anjlab.android.iab.v3.TransactionDetails;

/**
 * The in-app billing events that the activity holding the BillingProcessor hands on to the
 * screen that sells.
 */
public interface BillingListener {

    void onBillingInitialized();

    void onProductPurchased(String productId, TransactionDetails details);

    void onBillingError(int errorCode, Throwable error);

    void onPurchaseHistoryRestored();
}
