/*
 * Ends a consume request: on success the product leaves the plugin's purchases map, which
 * InventoryCallback and PurchaseCallback fill, and the caller gets its id; on failure the caller
 * gets the helper's message.
 */
package ir.ralnotra.plugin;

import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.IabResult;
import com.android.vending.billing.util.Purchase;

import org.apache.cordova.CallbackContext;

/**
 * Forgets a consumed product and answers with its id, or with the helper's message.
 */
final class ConsumeCallback implements IabHelper.OnConsumeFinishedListener {
	final BazzarInAppPayment plugin;
	final CallbackContext callbackContext;

	ConsumeCallback(BazzarInAppPayment plugin, CallbackContext callbackContext) {
		this.plugin = plugin;
		this.callbackContext = callbackContext;
	}

	@Override
	public final void onConsumeFinished(Purchase purchase, IabResult result) {
		// Returning early here means a failed consume leaves the map as it was.
		if (result.isFailure()) {
			callbackContext.error(result.getMessage());
			return;
		}
		plugin.purchases.remove(purchase.getSku());
		callbackContext.success(purchase.getSku());
	}
}
