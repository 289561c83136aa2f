package com.android.vending.billing.util;

/** Test code alone makes the billing stand-in paid: the store then reports these products as owned. */
public final class PaidStore {
    public static void own(String sku) {
        IabHelper.OWNED.put(sku, new Purchase(sku));
    }

    public static void clear() {
        IabHelper.OWNED.clear();
    }
}
