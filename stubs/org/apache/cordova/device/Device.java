/*
 * Stand-in for the app's changed copy of Cordova's device plugin: only the members that
 * ir.ralnotra.plugin.Encoder calls. Every value is read from Android (Build, the secure Android id,
 * the package info); none is made up.
 */
package org.apache.cordova.device;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.provider.Settings;

import org.json.JSONException;
import org.json.JSONObject;

public class Device {
    public static String uuid = Settings.Secure.getString(application().getContentResolver(), Settings.Secure.ANDROID_ID);

    public JSONObject getDeviceInfo() {
        try {
            return new JSONObject().put("uuid", String.valueOf(uuid)).put("serial", getSerialNumber())
                    .put("model", Build.MODEL).put("manufacturer", Build.MANUFACTURER)
                    .put("platform", "Android").put("version", Build.VERSION.RELEASE);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public JSONObject getAppInfo() {
        Context context = application();
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return new JSONObject().put("packageName", info.packageName)
                    .put("versionName", info.versionName).put("versionCode", info.versionCode);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public String getSerialNumber() {
        return Build.SERIAL;
    }

    /** The running application, as Android's ActivityThread holds it. */
    private static Context application() {
        try {
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
