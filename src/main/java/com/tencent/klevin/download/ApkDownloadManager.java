/*
 * A singleton that joins DownloadManager's listeners on the first addStateListener and relays only
 * APK task events to its own listeners. The list is copy-on-write, so listeners may be added or
 * removed during a dispatch, and that dispatch goes over the list as it was when it began.
 */
package com.tencent.klevin.download;

import com.tencent.klevin.download.runner.DownloadManager;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Passes the status of APK downloads to its state listeners.
 */
public class ApkDownloadManager implements DownloadListener {
    private static final ApkDownloadManager INSTANCE = new ApkDownloadManager();

    private final CopyOnWriteArrayList<DownloadStateListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Guarded by the synchronized addStateListener, so concurrent first adds register with
     * DownloadManager only once.
     */
    private boolean registered;

    public static ApkDownloadManager getInstance() {
        return INSTANCE;
    }

    public synchronized void addStateListener(DownloadStateListener listener) {
        if (!registered) {
            DownloadManager.getInstance().addListener(this);
            registered = true;
        }
        // Adding the same listener twice has no effect.
        listeners.addIfAbsent(listener);
    }

    public void removeStateListener(DownloadStateListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void onStatusChanged(DownloadStatus status, DownloadTaskInfo info) {
        // Events for any other task type are dropped here.
        if (info.downloadType != TaskType.APK) {
            return;
        }
        for (DownloadStateListener listener : listeners) {
            listener.onStatusChanged(status, info);
        }
    }
}
