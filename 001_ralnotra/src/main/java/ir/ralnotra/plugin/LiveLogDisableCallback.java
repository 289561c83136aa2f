package ir.ralnotra.plugin;

/**
 * The sink set when the live log is turned off: lines no longer reach the live logger.
 */
final class LiveLogDisableCallback extends LoggerInitCallback {
	LiveLogDisableCallback(Logger plugin) {
		super(plugin);
	}
}
