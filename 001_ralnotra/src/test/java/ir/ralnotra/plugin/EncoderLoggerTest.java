/*
 * Robolectric tests drive the Encoder and Logger Cordova plugins through PluginHost, which runs an
 * action by service name with JSON arguments and returns the PluginResult. Encoder is checked for
 * arithmetic, hashing, an encrypt/decrypt round trip, licence refusal and its server request. The
 * server tests steer HTTP to local stub servers by setting the JVM proxy properties and clear them
 * at the end. Logger is checked for device and package queries and for live logging into
 * logentries.log, which runs after init.
 */
package ir.ralnotra.plugin;

import static org.junit.Assert.*;

import android.content.pm.PackageInfo;

import com.bugsnag.android.Bugsnag;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EncoderLoggerTest {
    /**
     * getStatus returns the status as an int ordinal, so expected statuses are kept as ordinals.
     */
    static final int OK = PluginResult.Status.OK.ordinal();
    static final int ERROR = PluginResult.Status.ERROR.ordinal();

    @Test
    public void encoderSumsHashesAndEncryptsRoundTrip() throws Exception {
        PluginHost host = new PluginHost();
        // getMessage gives the JSON form of the result, so a number appears bare and a string in
        // quotes.
        assertEquals("5", host.exec("Encoder", "sum", "[2,3]").getMessage());
        assertEquals("\"900150983cd24fb0d6963f7d28e17f72\"", host.exec("Encoder", "md5", "[\"abc\"]").getMessage());
        // The cipher text must differ from the plain text. Passed back through getStrMessage,
        // which gives the unquoted string, it must decrypt to the original.
        PluginResult encrypted = host.exec("Encoder", "encryptStr", "[\"salam donya\"]");
        assertEquals(OK, encrypted.getStatus());
        assertNotEquals("\"salam donya\"", encrypted.getMessage());
        PluginResult decrypted = host.exec("Encoder", "decryptStr", new JSONArray().put(encrypted.getStrMessage()).toString());
        assertEquals("\"salam donya\"", decrypted.getMessage());
        PluginResult bad = host.exec("Encoder", "decryptStr", "[\"not a cipher text\"]");
        assertEquals(ERROR, bad.getStatus());
        assertEquals("\"E_CANT_PARSE\"", bad.getMessage());
        assertEquals(PluginResult.Status.INVALID_ACTION.ordinal(), host.exec("Encoder", "nothing", "[]").getStatus());
    }

    @Test
    public void licenceIsRefusedWhileNoneIsStored() throws Exception {
        PluginHost host = new PluginHost();
        // A fresh app has no licence stored, so the refusal is the same whatever the body.
        for (String body : new String[] {"exam", "other body"}) {
            PluginResult licence = host.exec("Encoder", "getLicence", new JSONArray().put(1).put(body).toString());
            assertEquals(ERROR, licence.getStatus());
            assertEquals("//E_CANT_PARSE", licence.getStrMessage());
        }
    }

    @Test
    public void serverRequestGoesThroughTheServerWhichRefuses() throws Exception {
        // The action name sits in a private static field and is read by reflection, so the test
        // follows it.
        Field field = Encoder.class.getDeclaredField("asyncCommand");
        field.setAccessible(true);
        String asyncCommand = (String) field.get(null);
        PluginHost host = new PluginHost();
        // http.proxyHost and http.proxyPort make the JVM's HTTP client connect to the given host
        // and port for plain http URLs, sending the plugin's request to the stub.
        System.setProperty("http.proxyHost", "127.0.0.1");
        HttpServer server = AppServerStub.start();
        try {
            System.setProperty("http.proxyPort", "" + server.getAddress().getPort());
            // The argument is a JSON object serialized into a single string.
            PluginResult reply = host.exec("Encoder", asyncCommand, new JSONArray().put("{\"token\":\"t1\",\"op\":\"activate\"}").toString());
            // The call itself succeeds; the stub's refusal arrives inside the reply. It echoes the
            // op and an appinfo JSON string added by the plugin, whose packageName is this app's.
            assertEquals(OK, reply.getStatus());
            JSONObject answer = new JSONObject(reply.getStrMessage());
            assertEquals("refused", answer.getString("status"));
            assertEquals("activate", answer.getJSONObject("refused").getString("op"));
            assertEquals(RuntimeEnvironment.getApplication().getPackageName(),
                    new JSONObject(answer.getJSONObject("refused").getString("appinfo")).getString("packageName"));
        } finally {
            // Stopped in finally so the port is freed even when an assertion fails.
            server.stop(0);
        }
        // a licence check that runs while the request waits for its reply leaves the reply readable
        HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The handler runs a licence check on the same host while the request is still open, then
        // replies. HttpHandler may only throw IOException, hence the wrap.
        slow.createContext("/", exchange -> {
            try {
                byte[] reply = AppServerStub.refuse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
                host.exec("Encoder", "getLicence", "[1,\"exam\"]");
                exchange.sendResponseHeaders(200, reply.length);
                exchange.getResponseBody().write(reply);
                exchange.close();
            } catch (Exception e) {
                throw new IOException(e);
            }
        });
        slow.start();
        try {
            System.setProperty("http.proxyPort", "" + slow.getAddress().getPort());
            int before = host.results.size();
            // Asynchronous call under callback id slow: its results are appended to host.results
            // as they arrive instead of being returned.
            host.plugins.exec("Encoder", asyncCommand, "slow", "[\"{\\\"token\\\":\\\"t2\\\"}\"]");
            // Waits up to 400 x 50 ms = 20 s for two new results, the licence check and the server
            // reply.
            for (int i = 0; i < 400 && host.results.size() < before + 2; i++)
                Thread.sleep(50);
            // The licence error comes first because the handler runs it before sending the reply;
            // the reply after it must still be OK.
            assertEquals("//E_CANT_PARSE", host.results.get(before).getStrMessage());
            assertEquals(OK, host.results.get(before + 1).getStatus());
        } finally {
            slow.stop(0);
        }
        // The proxy port still names the stopped slow server, so the connection fails and the
        // plugin reports ERROR.
        PluginResult noServer = host.exec("Encoder", asyncCommand, "[\"{\\\"token\\\":\\\"t1\\\"}\"]");
        assertEquals(ERROR, noServer.getStatus());
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    @Test
    public void loggerReportsTheDeviceAndPackages() throws Exception {
        PluginHost host = new PluginHost();
        String own = RuntimeEnvironment.getApplication().getPackageName();
        // The size reads as width*height in digits.
        assertTrue(host.exec("Logger", "getSystemSize", "[]").getStrMessage().matches("\\d+\\*\\d+"));
        assertTrue(host.exec("Logger", "getCpuAbi", "[]").getStrMessage().contains(", "));
        // Booleans, and a missing installer, come back as the strings true, false and null.
        assertEquals("true", host.exec("Logger", "isPackageExisted", new JSONArray().put(own).toString()).getStrMessage());
        assertEquals("false", host.exec("Logger", "isPackageExisted", "[\"no.such.app\"]").getStrMessage());
        // installed by hand: no installer
        assertEquals("null", host.exec("Logger", "getInstaller", new JSONArray().put(own).toString()).getStrMessage());
        // Without a package name the call fails.
        PluginResult unknown = host.exec("Logger", "getInstaller", "[]");
        assertEquals(ERROR, unknown.getStatus());
        PackageInfo info = new PackageInfo();
        info.packageName = "other.app";
        // Robolectric's shadow package manager makes other.app appear installed, so the full list
        // must include it as a packageName entry.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        String all = host.exec("Logger", "getAllPackages", "[]").getStrMessage();
        assertTrue(all.contains("\"packageName\":\"other.app\""));
        // 1 is Configuration.ORIENTATION_PORTRAIT, the orientation the test device reports.
        assertEquals("1", host.exec("Logger", "getOrientation", "[]").getStrMessage());
        assertEquals(PluginResult.Status.INVALID_ACTION.ordinal(), host.exec("Logger", "nothing", "[]").getStatus());
    }

    @Test
    public void liveLogSendsMarkedLinesUntilDisabled() throws Exception {
        PluginHost host = new PluginHost();
        // init runs first and starts the Bugsnag client.
        host.plugins.exec("Logger", "init", "Logger0", "[]");
        assertNotNull("Bugsnag started", Bugsnag.getClient());
        File log = new File(RuntimeEnvironment.getApplication().getFilesDir(), "logentries.log");
        // With live log on under key k42, each AppLogger line is appended to logentries.log in the
        // app's files directory as key, level letter, tag and message.
        host.plugins.exec("Logger", "enable_livelog", "Logger1", "[\"k42\"]");
        ir.ralnotra.pasokhplus.util.AppLogger.info("tag", "first line");
        assertTrue(new String(Files.readAllBytes(log.toPath())).contains("k42 i: tag: first line"));
        // After disabling, new lines stop reaching the file. errorAndReport also runs here while
        // Bugsnag is started, and must not throw.
        host.plugins.exec("Logger", "disable_livelog", "Logger2", "[]");
        ir.ralnotra.pasokhplus.util.AppLogger.info("tag", "second line");
        ir.ralnotra.pasokhplus.util.AppLogger.errorAndReport("tag", "failed", new RuntimeException("x"));
        assertFalse(new String(Files.readAllBytes(log.toPath())).contains("second line"));
    }
}
