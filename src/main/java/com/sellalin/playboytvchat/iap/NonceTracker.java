package com.sellalin.playboytvchat.iap;

import java.security.SecureRandom;
import java.util.HashSet;

public class NonceTracker {

	/**
	 * Static, so one set is shared by every caller for the life of the process; HashSet itself has
	 * no synchronization.
	 */
	private static HashSet<Long> usedNonces = new HashSet<Long>();

    private static final SecureRandom random = new SecureRandom();

    /**
     * Details of a single purchase.
     */
    public static class PurchaseInfo implements java.io.Serializable {
        private static final long serialVersionUID = 1L;

        /** The current state of the purchase */
        public AFLIAPConsts.PurchaseState state;
        /** The order id for the purchase. */
        public String orderId;
        /** The package name of the purchase. */
        public String packageName;
        /** The id of the purchased product. */
        public String productId;
        /** The time the product was purchased. */
        public long purchaseTime;
        /** The signature of the purchase. */
        public String signature;

        /**
         * Stores each argument as given with no checks; null strings stay null.
         */
        public PurchaseInfo(
        		AFLIAPConsts.PurchaseState purchaseState,
                String orderId,
                String packageName,
                String productId,
                long purchaseTime,
                String signature) {
            this.state = purchaseState;
            this.orderId = orderId;
            this.packageName = packageName;
            this.productId = productId;
            this.purchaseTime = purchaseTime;
            this.signature = signature;
        }
    }
}
