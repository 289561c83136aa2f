package ir.ralnotra.plugin;

import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.IabResult;
import com.android.vending.billing.util.Purchase;

import org.apache.cordova.CallbackContext;

/**
 * Keeps a paid product for useProduct and answers with its id; an unpaid flow gives the
 * helper's message.
 */
final class PurchaseCallback implements IabHelper.OnIabPurchaseFinishedListener {
	final BazzarInAppPayment plugin;
	final CallbackContext callbackContext;

	PurchaseCallback(BazzarInAppPayment plugin, CallbackContext callbackContext) {
		this.plugin = plugin;
		this.callbackContext = callbackContext;
	}

	@Override
	public final void onIabPurchaseFinished(IabResult result, Purchase purchase) {
		if (result.isFailure()) {
			callbackContext.error(result.getMessage());
			return;
		}
		plugin.purchases.put(purchase.getSku(), purchase);
		callbackContext.success(purchase.getSku());
	}
}
