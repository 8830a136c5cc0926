/*
 * Thin wrappers over android.util.Log. The debug, info and warning methods format the message with
 * String.format before logging, and the error methods pass the exception so its stack trace is
 * logged.
 */
package eu.europa.ec.ecasmobile.client.util;

import android.util.Log;

/**
 * Console logger
 *
 */
public final class Logger {

    /**
     * The message is a format pattern even with no params, so a literal percent sign must be
     * written as %%.
     */
    public static void d(String tag, String message, Object... params) {
        Log.d(tag, String.format(message, params));
    }

    public static void i(String tag, String message, Object... params) {
        Log.i(tag, String.format(message, params));
    }

    public static void e(String tag, Exception e) {
        // The exception's own message becomes the log text.
        Log.e(tag, e.getMessage(), e);
    }

    public static void e(String tag, String message, Exception e) {
        Log.e(tag, message, e);
    }

    public static void w(String tag, String message, Object... params) {
        Log.w(tag, String.format(message, params));
    }
}
