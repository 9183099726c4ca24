/*
 * Thin wrappers over android.util.Log: log writes at debug level and logDetail at verbose.
 */
package com.nd.dianjin.other;

import android.util.Log;

public class Logger {
    public static void log(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void logDetail(String tag, String msg) {
        Log.v(tag, msg);
    }
}
