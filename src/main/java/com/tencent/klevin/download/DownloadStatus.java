package com.tencent.klevin.download;

/**
 * The state of a download task; stored by ordinal, so the order is fixed.
 */
public enum DownloadStatus {
    /**
     * Add states only at the end, or the saved ordinals would shift.
     */
    NONE, CREATE, START, PROGRESS, PAUSE, COMPLETE, FAILED, INSTALLED
}
