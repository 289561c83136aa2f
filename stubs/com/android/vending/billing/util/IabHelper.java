/*
 * Stand-in for the app store's in-app billing helper (no store is reached from here). It answers
 * unpaid: setup succeeds, nothing is owned and every purchase ends unpaid. Only test code fills
 * OWNED, the products the store would report as paid.
 */
package com.android.vending.billing.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.LinkedHashMap;
import java.util.Map;

public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int IABHELPER_UNPAID = -1005;
    public static final int IABHELPER_ITEM_NOT_OWNED = -1010;

    static final Map<String, Purchase> OWNED = new LinkedHashMap<>();

    boolean disposed = false;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public IabHelper(Context context, String base64PublicKey) {
        if (context == null || base64PublicKey == null || base64PublicKey.isEmpty()) {
            throw new IllegalArgumentException("context and public key are required");
        }
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        checkNotDisposed();
        listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
        checkNotDisposed();
        listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."),
                new Inventory(OWNED.values()));
    }

    /** No store screen can open here, so the flow ends at once: paid only for an owned product. */
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData) {
        checkNotDisposed();
        Purchase purchase = OWNED.get(sku);
        if (purchase == null) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNPAID, "Purchase not paid: " + sku), null);
        } else {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
        }
    }

    public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
        checkNotDisposed();
        if (OWNED.remove(purchase.getSku()) == null) {
            listener.onConsumeFinished(purchase, new IabResult(IABHELPER_ITEM_NOT_OWNED, "Item not owned: " + purchase.getSku()));
        } else {
            listener.onConsumeFinished(purchase, new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku()));
        }
    }

    /** No store screen is ever started here, so no activity result is the helper's. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        checkNotDisposed();
        return false;
    }

    public void dispose() {
        disposed = true;
    }

    private void checkNotDisposed() {
        if (disposed) {
            throw new IllegalStateException("IabHelper was disposed of");
        }
    }
}
