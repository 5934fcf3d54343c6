/*
 * Thin static wrappers over android.util.Log at the error, warning and debug levels, each taking
 * the caller's tag.
 */
package logging;

import android.util.Log;

/** The app's log: every part writes its errors and warnings through it. */
public final class Logger {

    private Logger() {
    }

    public static void error(String tag, String message, Throwable e) {
        Log.e(tag, message, e);
    }

    public static void warn(String tag, String message) {
        Log.w(tag, message);
    }

    public static void log(String tag, String message) {
        Log.d(tag, message);
    }
}
