/*
 * Builds DownloadTask objects from a caller's DownloadInfo and turns tasks back into
 * DownloadTaskInfo snapshots for listeners. createTask fills a builder, supplying defaults for
 * missing values, and returns the built task. toTaskInfo copies a fixed subset of task fields into
 * a new info.
 */
package com.tencent.klevin.download.runner;

import android.content.Context;
import android.text.TextUtils;

import com.tencent.klevin.download.DownloadInfo;
import com.tencent.klevin.download.DownloadStatus;
import com.tencent.klevin.download.DownloadTaskInfo;
import com.tencent.klevin.download.db.TaskFieldUpdater;
import com.tencent.klevin.util.Utils;

import java.io.File;

/**
 * 构造任务
 */
final class DownloadTaskFactory implements TaskFactory {

    @Override
    public DownloadTask.DownloadTaskBuilder newBuilder(TaskFieldUpdater callback, int taskId, String url) {
        return new DownloadTask.DownloadTaskBuilder(callback, taskId, url);
    }


    @Override
    public DownloadTask createTask(Context context, TaskFieldUpdater callback, int taskId,
                                 DownloadInfo info) {
        // A null info or an empty url gives null instead of a task, so callers must check the
        // result.
        if (info == null || TextUtils.isEmpty(info.url)) {
            return null;
        }
        String url = info.url;
        DownloadTask.DownloadTaskBuilder builder = newBuilder(callback, taskId, url);
        // 参数校验
        String fileName = info.fileName;
        // Only a non-empty name is sanitized; null or empty passes through as it is.
        if (!TextUtils.isEmpty(fileName)) {
            fileName = Utils.sanitizeFileName(fileName);
        }
        String filePath = info.folderPath;
        String folderPath;
        // Without a folder, files go to klevin_download under the app's internal files directory.
        if (TextUtils.isEmpty(filePath)) {
            folderPath = new File(context.getFilesDir(), "klevin_download").getAbsolutePath();
        } else {
            folderPath = filePath;
        }
        String cacheKey = Utils.buildUniqueName(url, taskId);
        String sessionPath = Utils.getTempFileName(fileName);
        // No network policy is set here, so the task keeps the builder's WIFI default. The real
        // path starts as the url, and extraInfo holds the first backup url, or null when there is
        // none.
        builder.setFileName(fileName)
                .setCacheKey(cacheKey)
                .setRealPath(url)
                .setLocalFileName(sessionPath)
                .setFolderPath(folderPath)
                .setResumable(info.resumable)
                .setPriority(info.priority)
                .setFileSize(info.fileSize)
                .setContentType(info.contentType)
                .setStatus(DownloadStatus.NONE)
                .setHeaders(info.headers)
                .setBackupUrls(info.backupUrls)
                .setExtraInfo(info.backupUrls == null || info.backupUrls.isEmpty() ? null : info.backupUrls.get(0))
                .setStage(info.stage)
                .setReferer(info.referer)
                .setCreateTime(System.currentTimeMillis())
                .setDownloadType(info.downloadType);
        return builder.build();
    }

    @Override
    public DownloadTaskInfo toTaskInfo(DownloadTask downloadTask) {
        // A null task gives a null info.
        if (downloadTask == null) {
            return null;
        }
        DownloadTaskInfo.Builder builder = new DownloadTaskInfo.Builder();
        // Only the fields listed here are carried over. The network policy becomes a flag that is
        // true for any policy other than WIFI.
        builder.setTaskId(downloadTask.getTaskId())
                .setUrl(downloadTask.getUrl())
                .setFileName(downloadTask.getFileName())
                .setFolderPath(downloadTask.getFolderPath())
                .setBusinessId(downloadTask.getBusinessId())
                .setPriority(downloadTask.getPriority())
                .setContentType(downloadTask.getContentType())
                .setSizeLimit(downloadTask.getSizeLimit())
                .setProgress(downloadTask.getProgress())
                .setRemoteFileSize(downloadTask.getRemoteFileSize())
                .setDownloadType(downloadTask.getDownloadType())
                .setDownloadedSize(downloadTask.getDownloadedSize())
                .setPauseReason(downloadTask.getPauseReason())
                .setHeaders(downloadTask.getHeaders())
                .setBackupUrls(downloadTask.getBackupUrls())
                .setStatus(downloadTask.getStatus())
                .setReferer(downloadTask.getReferer())
                .setAllNetwork(downloadTask.getNetworkPolicy() != NetworkPolicy.WIFI)
        .setErrorDetail(downloadTask.getErrorDetail());

        return builder.build();
    }
}
