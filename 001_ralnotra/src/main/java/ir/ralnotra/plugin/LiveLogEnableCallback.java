package ir.ralnotra.plugin;

/**
 * The live-log sink: each line also goes, marked with the key, to the live logger.
 */
final class LiveLogEnableCallback extends LoggerInitCallback {
	final String key;

	LiveLogEnableCallback(Logger plugin, String key) {
		super(plugin);
		this.key = key;
	}

	@Override
	public final void record(String content) {
		super.record(content);
		plugin.logentriesLogger.log(key + " " + content);
	}
}
