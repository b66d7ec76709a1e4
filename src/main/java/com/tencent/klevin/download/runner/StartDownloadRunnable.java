/*
 * Handles one start request: it looks up an existing task by url and fileName, then creates,
 * restarts, installs, resumes or leaves it alone. A new task is created through the store and
 * started. A complete task is restarted when its file is missing; if the file exists and the
 * request is an APK, it is installed. Tasks in CREATE, START or PROGRESS are left alone, and any
 * other status is resumed. APK downloads that start or restart report download_start with the
 * requestId header.
 */
package com.tencent.klevin.download.runner;

import com.tencent.klevin.ApkInstaller;
import com.tencent.klevin.base.log.ARMLog;
import com.tencent.klevin.download.DownloadInfo;
import com.tencent.klevin.download.DownloadStatus;
import com.tencent.klevin.download.TaskType;
import com.tencent.klevin.util.DownloadLog;
import com.tencent.klevin.core.report.EventReporter;

/**
 * runnable for start download.
 */
class StartDownloadRunnable implements Runnable {

    final DownloadManager manager;
    final DownloadInfo downloadInfo;

    StartDownloadRunnable(DownloadManager manager, DownloadInfo downloadInfo) {
        this.manager = manager;
        this.downloadInfo = downloadInfo;

    }

    @Override
    public void run() {
        DownloadLog.log("KLEVINSDK_DOWNLOAD::Manager",
              "DO_START_DOWNLOAD downloadInfo = [" + downloadInfo + "]");

        DownloadTask find = manager.taskStore.findTask(downloadInfo.url, downloadInfo.fileName);
        DownloadLog.log("KLEVINSDK_DOWNLOAD::Manager",
              "DO_START_DOWNLOAD find_task = [" + (find == null ? "IS_NULL" : find) + "]");

        if (find == null) {
            DownloadTask newTask = manager.taskStore.createTask(downloadInfo);
            DownloadLog.log("KLEVINSDK_DOWNLOAD::Manager",
                  "DO_START_DOWNLOAD START new_task = [" + newTask + "]");
            manager.taskDispatcher.start(newTask);
            // The download type comes from this request's info, not from the stored task.
            if (downloadInfo.downloadType == TaskType.APK) {
                EventReporter.report(downloadInfo.headers.get("requestId"), "download_start");
            }
            ARMLog.i("DOWNLOAD_TRACKING",
                    downloadInfo.fileName + "--download new_task time : " + System.currentTimeMillis());
        } else {
            DownloadStatus curDownloadStatus = find.getStatus();
            if (curDownloadStatus == DownloadStatus.COMPLETE) {
                // COMPLETE alone is not taken as done: isFileExists checks folder/fileName, and a
                // missing file triggers a full restart.
                if (!find.isFileExists()) {
                    // 文件不存在->重新下载
                    manager.taskDispatcher.restart(find);
                    // 重新下载
                    DownloadLog.log("KLEVINSDK_DOWNLOAD::Manager",
                            "DO_START_DOWNLOAD RESTART task = [" + find + "]");
                    if (downloadInfo.downloadType == TaskType.APK) {
                        EventReporter.report(downloadInfo.headers.get("requestId"), "download_start");
                    }
                } else {
                    DownloadLog.log("KLEVINSDK_DOWNLOAD::Manager",
                            "DO_START_DOWNLOAD ALREADY_FIN task = [" + find + "]");
                    // 已下载完成
                    TaskType downloadType = downloadInfo.downloadType;
                    if (downloadType == TaskType.APK) {
                        // The path is built like getFullPath, but without its empty-folder check.
                        String fullPath = find.getFolderPath() + "/" + find.getFileName();
                        ApkInstaller.getInstance().install(fullPath);
                    } else if (downloadType == TaskType.NORMAL) {
                        DownloadLog.log("KLEVINSDK_DOWNLOAD::Manager",
                                "info.downloadType == DownloadType.NORMAL");
                    }
                }

            } else if (curDownloadStatus == DownloadStatus.CREATE
                    || curDownloadStatus == DownloadStatus.PROGRESS
                    || curDownloadStatus == DownloadStatus.START) {
                // 不处理
                DownloadLog.log("KLEVINSDK_DOWNLOAD::Manager",
                        "DO_START_DOWNLOAD DO_NOTHING task = [" + find + "]");
            } else {
                // Covers every status not handled above, including NONE, and resumes with false as
                // the second argument.
                DownloadLog.log("KLEVINSDK_DOWNLOAD::Manager",
                        "DO_START_DOWNLOAD RESUME task = [" + find + "]");
                // 其余状态: 恢复下载
                manager.taskDispatcher.resume(find, false);
            }

            // Logged for every existing task whatever branch ran, with the status read before any
            // restart or resume.
            ARMLog.i("DOWNLOAD_TRACKING", downloadInfo.fileName
                    + "--download old_task status : " + curDownloadStatus
                    + "--time:" + System.currentTimeMillis());
        }
    }

}
