package com.tencent.klevin.download.runner;

import com.tencent.klevin.download.DownloadListener;
import com.tencent.klevin.download.DownloadStatus;

/**
 * Takes the status changes of the runners and hands them on to the registered listeners.
 */
public interface DownloadStateListener {
    void addListener(DownloadListener listener);

    void removeListener(DownloadListener listener);

    void clearListeners();

    /**
     * Called for every status change of every task. The implementation hands each change to all
     * registered listeners.
     */
    void onTaskStatusChanged(DownloadStatus status, DownloadTask task);
}
