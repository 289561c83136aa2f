package ir.ralnotra.pasokhplus.util;

/**
 * Logger whose messages also go to a swappable {@link LogSink} (no-op by default).
 */
public final class AppLogger extends LoggerBase {
}
