/*
 * Exposes hashing, string encryption, licence storage and an encrypted server exchange to
 * JavaScript. Every encrypt or decrypt first sets the key of the shared static StringCipher, taken
 * from the first 16 hex characters of an MD5 over the device identifier, or over that identifier
 * plus a caller-supplied body for licences. saveLicence and getLicence use the same directory and
 * file, and must receive the same body to derive the same key. A server request adds device and
 * app info to the parameters, encrypts them as JSON, POSTs them as a form and decrypts the reply
 * with the device key; one decoded action name hands its argument to an AsyncRequestTask on a new
 * thread.
 */
package ir.ralnotra.plugin;

import ir.ralnotra.pasokhplus.util.AppLogger;
import ir.ralnotra.pasokhplus.util.CompressedFileStore;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.device.Device;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Encoder extends CordovaPlugin{

	/**
	 * Compared with the decoded endpoint in buildServerPayload; when the two differ it is sent as
	 * an extra parameter.
	 */
	private static String serverUrl = "http://app-server.example/app/server.php";
	private final static String deviceInfo = new Device().getDeviceInfo().toString();
	/**
	 * These are computed once when the class loads. If the serial number or uuid differs in a
	 * later process, the derived keys differ too, and ciphertext stored earlier no longer
	 * decrypts.
	 */
	final static String deviceId = new Device().getSerialNumber()+Device.uuid+strSimpleDecode(98, 52, 68, 59);
	private final static String appInfo = new Device().getAppInfo().toString();
	private static final String asyncCommand = strSimpleDecode(inta(115,100, 112,117,97,119, 84,98,121,124,111,120,120));

	// Encrypts the licence with a device-bound key and stores it
	static void saveLicence(String body, String licence) {
		// getLicence repeats exactly this derivation, so the stored licence only decrypts when it
		// is given the same body.
		String licSignature = md5(deviceId + body).substring(0, 16);
		md5(licSignature + "0");
		StringCipher.setKey(licSignature);
		String encodedLic = StringCipher.encrypt(licence);
		// getLicence reads from this same directory and file name.
		CompressedFileStore.setDirectory("licence_");
		CompressedFileStore.writeCompressed("data.db", encodedLic);
	}

	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		if (action.equals("sum")) {
			// Missing or non-numeric arguments make getInt throw a JSONException that leaves
			// execute; for example, [2, 3] answers 5.
			Integer x = Integer.valueOf(args.getInt(0));
			Integer y = Integer.valueOf(args.getInt(1));
			if ((x != null) && (y != null)) {
				callbackContext.success(x + y);
			} else {
				callbackContext.error("Expected two integer arguments.");
			}
			return true;
		}

		else if (action.equals("md5")){
			String arg = args.getString(0);
			try {
				// md5 catches its own errors and returns null, which is then passed to success as
				// the result.
				String md5 = md5(arg);
				callbackContext.success(md5);
			} catch (Throwable e) {
				callbackContext.error("ERROR: "+e.getMessage());
			}
			return true;
		}
		else if (action.equals("encryptStr")){
			String arg = args.getString(0);
			if (arg != null){
				// Reset before each use because getLicence and saveLicence leave a body-specific
				// key in the shared cipher; the result round-trips only on a device with the same
				// identifier.
				setKeyFromDevice();
				String encoded = StringCipher.encrypt(arg);
				if (encoded != null) {
					callbackContext.success(encoded);
				}else{
					callbackContext.error("E_CANT_PARSE");
				}
			}else{
				callbackContext.error("E_NULL_ARG");
			}
			return true;
		}
		else if (action.equals("decryptStr")){
			String arg = args.getString(0);
			if (arg != null){
				setKeyFromDevice();
				String decoded = StringCipher.decrypt(arg);
				if (decoded != null) {
					callbackContext.success(decoded);
				}else{
					callbackContext.error("E_CANT_PARSE");
				}
			}else{
				callbackContext.error("E_NULL_ARG");
			}
			return true;
		}
		else if (action.equals("getLicence")){
			Integer headerType = args.getInt(0);
			String body = args.getString(1);
			// Same key derivation as saveLicence; headerType does not enter the key.
			final String licSignature = md5(deviceId+body).substring(0, 16);
			String licenceSign = md5(licSignature+headerType);
			CompressedFileStore.setDirectory("licence_");
			String encodedLic = CompressedFileStore.readFile("data.db");
			StringCipher.setKey(licSignature);
			// A null from decrypt, for example when the body differs from the one used when
			// saving, is reported as an error.
			String decodedLic = StringCipher.decrypt(encodedLic);
			if (decodedLic != null){
				callbackContext.success(decodedLic);
			}else{
				callbackContext.error("//E_CANT_PARSE");
			}
			return true;
		}
		else if (action.equals(asyncCommand)) {
			String arg = args.getString(0);
			// The network exchange runs off the calling thread; execute returns at once and leaves
			// callbackContext to the task.
			Thread th = new Thread(new AsyncRequestTask(this, arg, callbackContext));
			th.start();
			return true;
		}



		return false;
	}

	private static void setKeyFromDevice() {
		// An MD5 hex digest has 32 characters, so the key is always its first 16 lower-case hex
		// characters.
		String licSignature = md5(deviceId).substring(0, 16);
		StringCipher.setKey(licSignature);
	}

	/**
	 * Sends the map and parses the decrypted reply as a JSON object into a new map.
	 */
	public static HashMap<String, String> serverRequest(HashMap<String, String> params){
		String strJson = buildServerPayload(params);
		return parseJsonToMap(strJson);
	}

	/**
	 * Parses the JSON request into a map, then returns the decrypted reply text unparsed.
	 */
	public static String serverRequest(String request){
		HashMap<String, String> params = parseJsonToMap(request);
		return buildServerPayload(params);
	}

	/**
	 * Invalid JSON or a null input is logged rather than thrown, and yields whatever entries were
	 * already read, often an empty map.
	 */
	private static HashMap<String, String> parseJsonToMap(String json){
		JSONObject x;
		HashMap<String, String> params = new HashMap<String, String>();
		try {
			x =  new JSONObject(json);
			Iterator<String> keys = x.keys();
			while (keys.hasNext()){
				String key = keys.next();
				params.put(key, x.getString(key));
			}
		} catch (JSONException e) {
			AppLogger.error("ir.ralnotra.plugin.Encoder", "ERROR:"+e);
		} catch (Exception e) {
			AppLogger.error("ir.ralnotra.plugin.Encoder", "ERROR:"+e);
		}

		return params;
	}


	private static String buildServerPayload(HashMap<String, String> params) {
		// Decoded on every call; this is the address the form is POSTed to.
		final String currServer = strSimpleDecode(inta(104,117,118,115,62,42,41,119,105,122,101,96,100,125,98,122,99,63,123,97,59,116,102,103,55,106,127,105,106,120,108,49,80,73,82));
		if (!currServer.equals(serverUrl)){
			params.put(strSimpleDecode(inta(117,111,102,102,118,90,110,102,107,98)), serverUrl);
		}

		String dInfo = deviceInfo;
		String aInfo = appInfo;
		// params is the caller's map, so these entries and any added endpoint entry remain in it
		// after the call.
		params.put("appinfo", aInfo);
		params.put("device", dInfo);
		JSONObject x = new JSONObject(params);
		String json = x.toString();
		setKeyFromDevice();
		String encoded = StringCipher.encrypt(json);
		HashMap<String, String> req = new HashMap<String, String>();
		// Only the token travels outside the encrypted blob. A missing token puts null here,
		// URLEncoder.encode then throws, and toQueryString returns an empty body.
		req.put("token", params.get("token"));
		req.put("data", encoded);
		req.put("appinfo", aInfo);
		req.put("device", dInfo);
		String resp = postForm(currServer, req);
		// Another action may have set its own key while the request waited for the reply.
		setKeyFromDevice();
		String decoded = StringCipher.decrypt(resp);
		return decoded;
	}

	/**
	 * Uses 15-second connect and read timeouts. Any non-200 status returns an empty string; an
	 * exception is printed and the text read up to that point is returned.
	 */
	private static String postForm(String endpoint, HashMap<String, String> params){
		URL url;
		String response = "";
		try {
			url = new URL(endpoint);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setReadTimeout(15000);
			conn.setConnectTimeout(15000);
			conn.setRequestMethod("POST");
			conn.setDoInput(true);
			conn.setDoOutput(true);
			OutputStream os = conn.getOutputStream();
			BufferedWriter writer = new BufferedWriter(
					new OutputStreamWriter(os, "UTF-8"));
			writer.write(toQueryString(params));
			writer.flush();
			writer.close();
			os.close();

			int responseCode=conn.getResponseCode();

			if (responseCode == HttpURLConnection.HTTP_OK) {
				String line;
				// Lines are joined without separators, so line breaks in the reply are lost; the
				// reader uses the platform default charset.
				BufferedReader br=new BufferedReader(new InputStreamReader(conn.getInputStream()));
				while ((line=br.readLine()) != null) {
					response+=line;
				}
			}
			else {
				response="";

			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return response;
	}

	/**
	 * Pairs are joined with "&" in HashMap iteration order, with key and value URL-encoded as
	 * UTF-8, so {a="1 2"} becomes "a=1+2"; any exception leaves the result empty.
	 */
	private static String toQueryString(HashMap<String,String> in){
		String out = "";
		try {
			StringBuilder result = new StringBuilder();
			boolean first = true;

			for (HashMap.Entry<String, String> entry : in.entrySet())
			{
				if (first)
					first = false;
				else
					result.append("&");

				result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
				result.append("=");
				result.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
			}

			out = result.toString();
		} catch (UnsupportedEncodingException e) {
			AppLogger.error("ir.ralnotra.plugin.Encoder", "ERROR:"+e);
		} catch (Exception e) {
			AppLogger.error("ir.ralnotra.plugin.Encoder", "ERROR:"+e);
		}

		return out;
	}

	/**
	 * Returns 32 lower-case hex characters, or null when any step throws, including for a null
	 * input.
	 */
	static String md5(String s) {
		String digest = null;
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] hash = md.digest(s.getBytes("UTF-8"));
			StringBuffer hexString = new StringBuffer();
			for (int i = 0; i < hash.length; i++) {
				// For a negative byte, %x formats it as unsigned, so -1 becomes "ff" and every
				// byte yields exactly two characters.
				hexString.append(String.format("%02x", hash[i]));
			}
			digest = hexString.toString();
		}
		catch (Exception ex) {
			digest = null;
		}
		return digest;
	}

	/**
	 * Returns its varargs array unchanged, letting a list of numbers be passed as a single int[]
	 * argument.
	 */
	public static int[] inta(int... is){
		return is;
	}
	/**
	 * Each char is its value XOR-ed with its index; applying the same step again restores the
	 * input.
	 */
	public static String strSimpleDecode(int... is){
		char[] ar = new char[is.length];
		for (int i = 0; i < ar.length; i++){
			ar[i] = (char)(is[i] ^ i);
		}
		return new String(ar);
	}
}
