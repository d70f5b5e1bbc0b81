/*
 * Wraps android.util.Log with a static minimum level, and each method writes only when that level
 * is at or below its own priority. level starts at DEBUG, so everything is written until configure
 * runs. configure raises the minimum to INFO for a non-debuggable app.
 */
package com.selvirex.RayControl;

import android.content.Context;
import android.util.Log;

/**
 * Logging class whose minimum log level depends on whether the app is debuggable.
 *
 */
public final class Logger {

    private static int level = Log.DEBUG;

    /**
     * Sets the minimum log level from the app's debuggable flag.
     */
    public static void configure (Context context) {
        final String pkgName = context.getPackageName();

        try {
            int flags = context.getApplicationInfo().flags;

            boolean isDebuggable = (0 != (flags &
                    android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE));

            // Runs before level is updated, so it is filtered by the previous level.
            Logger.debug("streamer-debug", "isDebuggable = "+ isDebuggable);

            level = isDebuggable ? Log.DEBUG : Log.INFO;

            Log.d("streamer-debug",
                    "Configuring Logger. Minimum log level is " + level);

        } catch (Exception e) {
            // Any failure leaves level unchanged and is logged under the package name.
            Log.e(pkgName, "Error configuring logger", e);
        }
    }

    public static void debug(String message) {
        debug("streamer-debug", message);
    }

    public static void debug(String tag, String message) {
        // Log.DEBUG is 3 and Log.INFO is 4, so once level is INFO this check fails and debug
        // output is dropped.
        if (level <= Log.DEBUG) {
            Log.d(tag, message);
        }
    }

    public static void info (String tag, String message) {
        if (level <= Log.INFO) {
            Log.i(tag, message);
        }
    }

    public static void warn (String message) {
        warn("streamer-debug", message);
    }

    public static void warn(String tag, String message) {
        if (level <= Log.WARN) {
            Log.w(tag, message);
        }
    }

    public static void error(String tag, String message) {
        if (level <= Log.ERROR) {
            Log.e(tag, message);
        }
    }
}
