package com.tencent.klevin.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.tencent.klevin.util.Utils;

/**
 * Plain descriptions of the connection and the device, for logs.
 */
public class NetworkInfoUtils {
    private static NetworkInfo activeInfo(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        try {
            // Any exception, such as a SecurityException without network-state permission, gives
            // null, so these log helpers return "" instead of throwing.
            return cm == null ? null : cm.getActiveNetworkInfo();
        } catch (Exception e) {
            return null;
        }
    }

    /** The Wi-Fi network's name as the connection reports it, or "". */
    public static String getWifiInfo(Context context) {
        NetworkInfo info = activeInfo(context);
        return info == null ? "" : Utils.nullToEmpty(info.getExtraInfo());
    }

    /** The mobile operator's name, or "". */
    public static String getMobileInfo(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null ? "" : Utils.nullToEmpty(tm.getNetworkOperatorName());
    }

    /** The connection's type and subtype names, e.g. MOBILE_LTE. */
    public static String getNetworkDetails(Context context) {
        NetworkInfo info = activeInfo(context);
        // No active connection gives "".
        return info == null ? "" : info.getTypeName() + "_" + info.getSubtypeName();
    }

    public static String getDeviceDetails(Context context) {
        // Manufacturer, model and API level, joined by underscores.
        return Build.MANUFACTURER + "_" + Build.MODEL + "_" + Build.VERSION.SDK_INT;
    }
}
