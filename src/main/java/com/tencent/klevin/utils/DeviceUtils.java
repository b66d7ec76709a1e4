package com.tencent.klevin.utils;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Facts about the device the SDK runs on.
 */
public class DeviceUtils {
    /** The screen's size in pixels, as {width, height}. */
    public static int[] getScreenSize(Context context) {
        // Read from the current display metrics, so the values follow the present orientation.
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return new int[]{metrics.widthPixels, metrics.heightPixels};
    }
}
