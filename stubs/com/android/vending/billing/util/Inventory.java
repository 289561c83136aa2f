/*
 * Stand-in for the billing helper's inventory (see IabHelper): the products owned.
 */
package com.android.vending.billing.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class Inventory {
    final List<Purchase> purchases;

    Inventory(Collection<Purchase> owned) {
        purchases = new ArrayList<>(owned);
    }

    public List<Purchase> getAllPurchases() {
        return purchases;
    }
}
