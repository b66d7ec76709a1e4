/*
 * Turns an ad's download link into an APK task for the download engine's shared manager, sending
 * the ad's request id as a request header.
 */
package com.tencent.klevin.utils;

import android.app.Activity;

import com.tencent.klevin.ads.bean.AdBean;
import com.tencent.klevin.download.DownloadInfo;
import com.tencent.klevin.download.TaskType;
import com.tencent.klevin.download.runner.DownloadManager;

import java.util.HashMap;

public class DownloadUtils {

    /** Downloads the ad's app through the download engine, tagged with the ad's request id. */
    public static void startDownload(Activity activity, String url, AdBean adBean) {
        // Each call builds a fresh DownloadInfo; DownloadManagerTest shows that repeated starts
        // for one url still make a single task.
        DownloadInfo info = new DownloadInfo();
        info.url = url;
        info.downloadType = TaskType.APK;
        info.headers = new HashMap<>();
        // adBean must not be null, because its request id is read here before any task is queued.
        info.headers.put("requestId", adBean.getRequestId());
        DownloadManager.getInstance().startDownload(info);
    }
}
