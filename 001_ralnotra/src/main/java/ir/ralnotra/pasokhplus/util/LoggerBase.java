/*
 * Adds a protected static verbose flag, false by default.
 */
package ir.ralnotra.pasokhplus.util;

public class LoggerBase extends Logger {

    protected static boolean verbose = false;
}
