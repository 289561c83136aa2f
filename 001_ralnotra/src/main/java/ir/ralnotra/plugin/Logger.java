/*
 * A Cordova plugin that starts Bugsnag on initialize, tries to create a Logentries AndroidLogger
 * and gives the app-wide Logger a sink. It then answers JavaScript queries about display size, CPU
 * ABIs, installer, installed packages and orientation, and switches live logging. initialize
 * stores the application context in a static field, and the installer, package and orientation
 * queries read it, so initialize must run before them. Both live-log actions may replace the
 * Logger sink, then call disable on that Logger.
 */
package ir.ralnotra.plugin;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;

import com.bugsnag.android.Bugsnag;
import com.logentries.logger.AndroidLogger;

import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Logger extends CordovaPlugin {
	/**
	 * Stays null when createInstance throws, and enable_livelog then leaves the sink unchanged.
	 */
	AndroidLogger logentriesLogger = null;
	private volatile static Context appContext;


	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
		try{
			if (action.equals("init")) {
				// nothing to do here
			}else if (action.equals("enable_livelog")) {
				String key = args.getString(0);
				if (this.logentriesLogger != null){
					ir.ralnotra.pasokhplus.util.Logger.setSink(new LiveLogEnableCallback(this, key));
				}
				ir.ralnotra.pasokhplus.util.Logger.disable();
			}else if (action.equals("disable_livelog")) {
				ir.ralnotra.pasokhplus.util.Logger.setSink(new LiveLogDisableCallback(this));
				ir.ralnotra.pasokhplus.util.Logger.disable();
			}else if (action.equals("getSystemSize")) {
				// Reads the system display metrics and answers "width*height" in pixels, for
				// example "1080*1920".
				DisplayMetrics systemDisplayMetrics = Resources.getSystem().getDisplayMetrics();
				String width = String.valueOf(systemDisplayMetrics.widthPixels);
				String height = String.valueOf(systemDisplayMetrics.heightPixels);
				callbackContext.success(width + "*" + height);
			}else if (action.equals("getCpuAbi")) {
				callbackContext.success(Build.CPU_ABI + ", " + Build.CPU_ABI2);
			}else if (action.equals("getInstaller")) {
				String packageName = args.getString(0);
				// Prepending "" turns a null installer into the text "null"; a package that is not
				// installed throws and is answered through the catch block.
				callbackContext.success("" + appContext.getPackageManager().getInstallerPackageName(packageName));
			}else if(action.equals("isPackageExisted")){
				String targetPackage = args.getString(0);
				boolean result = isPackageInstalled(targetPackage);
				// The boolean is sent as the text "true" or "false".
				callbackContext.success("" + result);
			}else if(action.equals("getAllPackages")){
				String result = getInstalledPackagesJson();
				callbackContext.success("" + result);
			}else if(action.equals("getOrientation")){
				// The Configuration orientation constant is sent as text, for example "1" for
				// portrait.
				callbackContext.success("" + appContext.getResources().getConfiguration().orientation);
			}else{
				return false;
			}
			return true;

		} catch (Throwable e) {
			callbackContext.error("E:"+e.getMessage());
		}
		return false;
	}

	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		super.initialize(cordova, webView);
		appContext = cordova.getActivity().getApplicationContext();
		Bugsnag.init(cordova.getActivity());
		try {
			// On failure only a platform log line is written and logentriesLogger stays null.
			this.logentriesLogger = AndroidLogger.createInstance(appContext, false, false, false, null, 0, "YOUR_LOGENTRIES_TOKEN", false);
		}catch (Exception x){
			Log.e("ir.ralnotra.plugin.Logger", "cant load AndroidLogger: "+x);

		}
		// The sink is set whether or not the Logentries logger was created.
		ir.ralnotra.pasokhplus.util.Logger.setSink(new LoggerInitCallback(this));

		Log.i("ir.ralnotra.plugin.Logger", "Logger initialized");
	}




	/**
	 * Any package the package manager can resolve counts as installed; NameNotFoundException is
	 * the only outcome that gives false.
	 */
	private static boolean isPackageInstalled(String packagename) {
		PackageManager pm = appContext.getPackageManager();
		boolean installed = false;
		try {
			pm.getPackageInfo(packagename, PackageManager.GET_META_DATA);
			installed = true;
		} catch (PackageManager.NameNotFoundException e) {
			installed = false;
		}
		return installed;
	}

	/**
	 * Each package becomes one object with five fields. If a put throws, the partly filled object
	 * is still added, and a null versionName drops that key.
	 */
	private static String getInstalledPackagesJson() {
		final PackageManager pm = appContext.getPackageManager();
		List<PackageInfo> packages = pm.getInstalledPackages(0);
		JSONArray jsonArray = new JSONArray();
		for (PackageInfo packageInfo : packages) {
			JSONObject jsonObject = new JSONObject();
			try {
				jsonObject.put("packageName", packageInfo.packageName);
				jsonObject.put("firstInstallTime", packageInfo.firstInstallTime);
				jsonObject.put("lastUpdateTime", packageInfo.lastUpdateTime);
				jsonObject.put("versionCode", packageInfo.versionCode);
				jsonObject.put("versionName", packageInfo.versionName);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			jsonArray.put(jsonObject);
		}

		return jsonArray.toString();
	}

}
