package ir.ralnotra.plugin;

import org.apache.cordova.CallbackContext;

/**
 * Sends one request to the app's server off the WebView thread and answers with the decrypted
 * reply, or with an error when no reply could be read.
 */
final class AsyncRequestTask implements Runnable {
	final Encoder encoder;
	final String request;
	final CallbackContext callbackContext;

	AsyncRequestTask(Encoder encoder, String request, CallbackContext callbackContext) {
		this.encoder = encoder;
		this.request = request;
		this.callbackContext = callbackContext;
	}

	@Override
	public final void run() {
		String reply = Encoder.serverRequest(request);
		if (reply != null) {
			callbackContext.success(reply);
		} else {
			callbackContext.error("E_NO_REPLY");
		}
	}
}
