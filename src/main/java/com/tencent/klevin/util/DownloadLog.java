/*
 * Static wrappers over android.util.Log for the download engine: log writes at info level, debug
 * at debug level (optionally with a throwable), and error at error level.
 */
package com.tencent.klevin.util;

import android.util.Log;

/**
 * The download engine's log, written through android.util.Log.
 */
public class DownloadLog {
    public static void log(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void debug(String tag, String msg, Throwable tr) {
        Log.d(tag, msg, tr);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }
}
