/*
 * Ends an inventory query by rebuilding the plugin's purchases map from the store's owned
 * products, keyed by product id, and answering with a JSON array of those ids. On failure the map
 * keeps its earlier contents and the caller gets the helper's message.
 */
package ir.ralnotra.plugin;

import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.IabResult;
import com.android.vending.billing.util.Inventory;
import com.android.vending.billing.util.Purchase;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;

/**
 * Keeps the owned products for useProduct and answers with their ids.
 */
final class InventoryCallback implements IabHelper.QueryInventoryFinishedListener {
	final BazzarInAppPayment plugin;
	final CallbackContext callbackContext;

	InventoryCallback(BazzarInAppPayment plugin, CallbackContext callbackContext) {
		this.plugin = plugin;
		this.callbackContext = callbackContext;
	}

	@Override
	public final void onQueryInventoryFinished(IabResult result, Inventory inventory) {
		if (result.isFailure()) {
			callbackContext.error(result.getMessage());
			return;
		}
		// Clearing first drops products that are no longer owned; owning none gives an empty
		// array.
		plugin.purchases.clear();
		JSONArray products = new JSONArray();
		for (Purchase purchase : inventory.getAllPurchases()) {
			plugin.purchases.put(purchase.getSku(), purchase);
			products.put(purchase.getSku());
		}
		callbackContext.success(products);
	}
}
