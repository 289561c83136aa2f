package ir.ralnotra.plugin;

import com.bugsnag.android.Bugsnag;

import ir.ralnotra.pasokhplus.util.LogSink;

/**
 * The sink set when the Logger plugin starts: each line becomes a Bugsnag breadcrumb, and
 * Bugsnag gets the throwables.
 */
class LoggerInitCallback extends LogSink {
	final Logger plugin;

	LoggerInitCallback(Logger plugin) {
		this.plugin = plugin;
	}

	@Override
	public void recordThrowable(Throwable t) {
		Bugsnag.notify(t);
	}

	@Override
	public void record(String content) {
		Bugsnag.leaveBreadcrumb(content);
	}
}
