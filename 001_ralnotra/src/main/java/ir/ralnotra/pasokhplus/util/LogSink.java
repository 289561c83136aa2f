/*
 * Default sink: both methods discard their input unless a subclass overrides them.
 */
package ir.ralnotra.pasokhplus.util;

public class LogSink {

    public void recordThrowable(Throwable t) {
    }

    public void record(String content) {
    }

}
