package com.tencent.klevin.base.log;

import android.util.Log;

/**
 * The SDK's log, written through android.util.Log.
 */
public class ARMLog {
    /**
     * Goes to logcat at info level. No level filtering is done here.
     */
    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
