/*
 * Ends billing-helper setup: it records on the plugin whether setup worked, then answers the
 * caller with success or with the helper's message.
 */
package ir.ralnotra.plugin;

import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.IabResult;

import org.apache.cordova.CallbackContext;

/**
 * Answers "setup" once the billing helper has connected, or with the helper's message.
 */
final class SetupCallback implements IabHelper.OnIabSetupFinishedListener {
	final BazzarInAppPayment plugin;
	final CallbackContext callbackContext;

	SetupCallback(BazzarInAppPayment plugin, CallbackContext callbackContext) {
		this.plugin = plugin;
		this.callbackContext = callbackContext;
	}

	@Override
	public final void onIabSetupFinished(IabResult result) {
		// This is set on failure too, so a failed retry clears an earlier success.
		plugin.isSetupDone = result.isSuccess();
		if (result.isSuccess()) {
			callbackContext.success();
		} else {
			callbackContext.error(result.getMessage());
		}
	}
}
