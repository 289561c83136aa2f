package ir.ralnotra.plugin;

import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

/**
 * Cordova's own host over Robolectric: res/xml/config.xml names the plugins, PluginManager runs
 * them, and what they send back to the page is caught where the WebView would take it.
 */
final class PluginHost {
    final AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).get();
    final CordovaInterfaceImpl cordova = new CordovaInterfaceImpl(activity);
    final List<PluginResult> results = new CopyOnWriteArrayList<>();
    final PluginManager plugins;
    int waitSeconds = 20;
    private int calls = 0;

    PluginHost() {
        // each test has its own storage folders: FileProvider must not keep an earlier test's roots
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        ConfigXmlParser parser = new ConfigXmlParser();
        parser.parse(activity);
        CordovaWebView webView = (CordovaWebView) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{CordovaWebView.class}, (proxy, method, args) -> {
                    if (method.getName().equals("sendPluginResult"))
                        results.add((PluginResult) args[0]);
                    return null;
                });
        plugins = new PluginManager(webView, cordova, parser.getPluginEntries());
        cordova.onCordovaInit(plugins);
    }

    /** Runs an action as the page's cordova.exec does, and waits for its first answer. */
    PluginResult exec(String service, String action, String rawArgs) throws InterruptedException {
        int before = results.size();
        plugins.exec(service, action, service + (++calls), rawArgs);
        for (int i = 0; i < waitSeconds * 20 && results.size() == before; i++)
            Thread.sleep(50);
        return results.size() == before ? null : results.get(before);
    }

    /** What the user picked in the other app comes back, as the host delivers it. */
    PluginResult deliver(int requestCode, int resultCode, Intent data) {
        int before = results.size();
        cordova.onActivityResult(requestCode, resultCode, data);
        return results.size() == before ? null : results.get(before);
    }

    static String describe(PluginResult result) {
        return result == null ? "no answer" : PluginResult.StatusMessages[result.getStatus()] + ": " + result.getMessage();
    }
}
