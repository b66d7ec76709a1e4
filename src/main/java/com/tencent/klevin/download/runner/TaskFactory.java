/*
 * Builds DownloadTask objects for TaskStore and turns them back into the public DownloadTaskInfo.
 */
package com.tencent.klevin.download.runner;

import android.content.Context;

import com.tencent.klevin.download.DownloadInfo;
import com.tencent.klevin.download.DownloadTaskInfo;
import com.tencent.klevin.download.db.TaskFieldUpdater;

interface TaskFactory {
    DownloadTask.DownloadTaskBuilder newBuilder(TaskFieldUpdater callback, int taskId, String url);

    /**
     * May return null; TaskStore.createTask then deletes the row it reserved and returns null too.
     */
    DownloadTask createTask(Context context, TaskFieldUpdater callback, int taskId, DownloadInfo info);

    DownloadTaskInfo toTaskInfo(DownloadTask downloadTask);
}
