/*
 * Bridges JavaScript calls to an IabHelper billing client. The "setup" action builds the helper
 * from a string decoded in place and starts its setup. After that, "buy", "getUsableProducts" and
 * "useProduct" launch a purchase flow, query inventory or consume a stored purchase, each through
 * a callback object that is given this plugin and the caller's CallbackContext. initialize
 * captures the activity and application context into static fields, so setup depends on it having
 * run first, and "buy" and "getUsableProducts" dereference iabHelper, so they need a completed
 * setup call. Purchase-screen results return through onActivityResult, and onDestroy disposes the
 * helper.
 */
package ir.ralnotra.plugin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.Purchase;

import java.util.HashMap;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;

import ir.ralnotra.pasokhplus.util.AppLogger;

public class BazzarInAppPayment extends CordovaPlugin {

	/**
	 * Static, so the activity from the most recent initialize is shared by every instance of this
	 * class; purchase flows are launched on it.
	 */
	private static volatile Activity activity;
	private static volatile Context appContext;
	private CordovaInterface cordovaInterface;
	IabHelper iabHelper = null;
	boolean isSetupDone = false;
	/**
	 * Keyed by product id; useProduct consumes only an id present here and answers E_NOT_FOUND
	 * otherwise.
	 */
	Map<String, Purchase> purchases = new HashMap<String, Purchase>();

	@Override
	public boolean execute(String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException {
		if (action.equals("buy")){
			String productId = args.getString(0);
			String extraData = args.getString(1);
			// Registers this plugin to receive the result of the activity the purchase flow
			// starts, so that result reaches onActivityResult and from there the helper.
			cordovaInterface.setActivityResultCallback(this);
			// 1024 is the request code the helper compares against in handleActivityResult;
			// extraData goes in as the final argument of the flow.
			iabHelper.launchPurchaseFlow(activity, productId, 1024, new PurchaseCallback(this, callbackContext), extraData);
		}else if(action.equals("useProduct")){
			String productId = args.getString(0);
			cordovaInterface.setActivityResultCallback(this);
			if(!purchases.containsKey(productId)){
				callbackContext.error("E_NOT_FOUND");
			}else{
				iabHelper.consumeAsync(purchases.get(productId), new ConsumeCallback(this, callbackContext));
			}
		}else if(action.equals("getUsableProducts")){
			cordovaInterface.setActivityResultCallback(this);
			iabHelper.queryInventoryAsync(new InventoryCallback(this, callbackContext));
		}else if(action.equals("setup")){
			int[] encodedKey = {77, 72, 74, 77, 73, 68, 54, 64, 75, 90, 123, 76, 95, 68, 108, 60, 84, 64, 87, 81, 85, 68, 67,
					86, 89, 45, 93, 44, 93, 89, 93, 93, 84, 86, 105, 97, 86, 82, 98, 97, 25, 108, 125, 108, 7, 2, 107,
					30, 113, 118, 87, 64, 93, 90, 5, 4, 86, 81, 118, 104, 127, 113, 83, 72, 17, 51, 58, 117, 38, 41, 41,
					9, 38, 56, 9, 58, 61, 53, 125, 25, 23, 21, 107, 41, 108, 56, 49, 15, 14, 11, 30, 53, 15, 62, 106,
					53, 80, 41, 87, 22, 62, 74, 0, 1, 60, 17, 28, 6, 8, 95, 27, 21, 53, 66, 69, 64, 22, 47, 5, 2, 0, 45,
					16, 46, 74, 28, 40, 12, 228, 184, 243, 183, 238, 239, 240, 223, 231, 239, 186, 234, 192, 162, 227,
					252, 232, 165, 217, 160, 211, 248, 242, 165, 183, 216, 217, 223, 173, 244, 253, 171, 150, 245, 232,
					247, 212, 151, 194, 209, 154, 155, 226, 198, 218, 225, 216, 153, 201, 242, 138, 128, 131, 226, 251,
					133, 147, 150, 213, 248, 254, 132, 253, 216, 173, 138, 147, 164, 151, 180, 255, 190, 160, 147, 225,
					179, 174, 252, 132, 191, 170, 148, 151, 153, 225, 152, 153, 130, 130, 234, 180, 182, 228, 133, 188,
					153, 213, 171, 205, 171, 148, 166, 209, 174, 176, 185, 189, 134, 175, 218, 153, 162, 201, 193, 193,
					190, 144, 188, 185, 206, 153, 137, 209, 145, 151, 181, 179, 169, 313, 313, 366, 335, 371, 335, 332,
					321, 359, 353, 293, 355, 354, 309, 381, 332, 337, 358, 343, 338, 341, 324, 299, 298};
			// each char is stored XOR-ed with its index
			char[] keyChars = new char[280];
			// The bound 280 must match the table length: fewer entries would throw
			// ArrayIndexOutOfBoundsException, and extra entries would be ignored.
			for (int i = 0; i < 280; i++) {
				keyChars[i] = (char) (encodedKey[i] ^ i);
			}
			String key = new String(keyChars);
			try{
				iabHelper = new IabHelper(appContext, key);
				iabHelper.startSetup(new SetupCallback(this, callbackContext));
			}catch(Exception x){
				AppLogger.error("ir.ralnotra.plugin.BazzarInAppPayment", "E_PAY_98: "+x);
				iabHelper = null;
			}

		}else{
			// false tells Cordova the action is unknown; every recognised action returns true even
			// though its outcome is delivered later through a callback.
			return false;
		}

		return true;
	}

	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		super.initialize(cordova, webView);
		this.cordovaInterface = cordova;
		activity = cordova.getActivity();
		// The application context is kept separately because IabHelper is built from it during
		// setup.
		appContext = activity.getApplicationContext();
		AppLogger.debug("ir.ralnotra.plugin.BazzarInAppPayment", "initialize BazzarInAppPayment ...");

	}


	@Override
	public void onDestroy() {
		super.onDestroy();
		try{
			// A failing dispose is logged and swallowed so destruction continues, and the helper
			// is dropped either way.
			if (iabHelper != null) iabHelper.dispose();
		}catch (Exception x){
			AppLogger.error("ir.ralnotra.plugin.BazzarInAppPayment", "E_PAY_106: "+x);
		}
		iabHelper = null;
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		AppLogger.debug("ir.ralnotra.plugin.BazzarInAppPayment", "onActivityResult("+requestCode+","+resultCode+","+data);

		// Pass on the activity result to the helper for handling
		if (!iabHelper.handleActivityResult(requestCode, resultCode, data)) {
			// Reached only when the helper reports the result as not its own.
			super.onActivityResult(requestCode, resultCode, data);
		}
		else {
			AppLogger.debug("ir.ralnotra.plugin.BazzarInAppPayment", "onActivityResult handled by IABUtil.");
		}
	}
}
