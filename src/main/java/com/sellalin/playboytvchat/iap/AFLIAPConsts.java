package com.sellalin.playboytvchat.iap;

public class AFLIAPConsts {

    public static long unsetId = -1L;

    /**
     * Purchase state of an order.
     */
    public enum PurchaseState {
        PURCHASED,
        CANCELED,
        REFUNDED;

        // Converts from an ordinal value to the PurchaseState.
        public static PurchaseState valueOf(int index) {
            PurchaseState[] values = PurchaseState.values();
            // Out-of-range ordinals map to CANCELED instead of throwing, so an unknown state never
            // counts as purchased.
            if (index < 0 || index >= values.length) {
                return CANCELED;
            }
            return values[index];
        }
    }
}
