package ir.ralnotra.plugin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Start command (see README), not part of the test run: one action of one plugin with JSON
 * arguments through Cordova's PluginManager. Properties: service, action, args (a JSON array),
 * wait (seconds to wait for an answer). The app's server is the stand-in on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class PluginRun {
    @Test
    public void run() throws Exception {
        HttpServer server = AppServerStub.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + server.getAddress().getPort());
        try {
            PluginHost host = new PluginHost();
            host.waitSeconds = Integer.parseInt(System.getProperty("wait", "10"));
            System.out.println("== " + PluginHost.describe(host.exec(System.getProperty("service"),
                    System.getProperty("action"), System.getProperty("args", "[]"))));
            for (Intent intent; (intent = shadowOf(host.activity).getNextStartedActivity()) != null; )
                System.out.println("== started: " + intent + " " + intent.getExtras());
        } finally {
            server.stop(0);
        }
    }
}
