package com.tencent.klevin.download;

/**
 * Told of every status change of every task, on the engine's callback thread.
 */
public interface DownloadListener {
    /**
     * Called for every task, so a listener that cares about some tasks filters by info.taskId.
     */
    void onStatusChanged(DownloadStatus status, DownloadTaskInfo info);
}
