package com.tencent.klevin.core.report;

import com.tencent.klevin.base.log.ARMLog;
import com.tencent.klevin.protocol.sspservice.nano.Sspservice;

/**
 * The SDK's event reports. The report server is an ad service and is not rebuilt here: events go to
 * the SDK's log under "KLEVINSDK_event".
 */
public class EventReporter {
    private static final String TAG = "KLEVINSDK_event";

    /** An event of an ad's download, by the ad request it belongs to. */
    public static void report(String requestId, String event) {
        // requestId ties the event to its ad request. A null id is printed as "null".
        ARMLog.i(TAG, "event=" + event + ", requestId=" + requestId);
    }

    /** An event of an ad shown at a position, with its result and error details. */
    public static void report(String adType, String requestId, String event, int errorCode,
                              String errorMessage, String detail, int costTime, String extra,
                              String result, Sspservice.Position position, int retryCount) {
        // A null position logs posId 0. The other fields are printed as given, with null as
        // "null".
        ARMLog.i(TAG, "event=" + event + ", requestId=" + requestId + ", adType=" + adType
                + ", result=" + result + ", errorCode=" + errorCode + ", errorMessage=" + errorMessage
                + ", detail=" + detail + ", costTime=" + costTime + ", extra=" + extra
                + ", posId=" + (position == null ? 0 : position.posId) + ", retryCount=" + retryCount);
    }
}
