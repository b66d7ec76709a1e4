/*
 * Pairs an end status with an error or a pause reason, never both, because each constructor sets
 * one and nulls the other. toString appends whichever is present, for example FAILED
 * DownloadError{...} or PAUSE BY_USER.
 */
package com.tencent.klevin.download.runner;

import com.tencent.klevin.download.DownloadError;
import com.tencent.klevin.download.DownloadStatus;
import com.tencent.klevin.download.PauseReason;

/**
 * How one worker, or a whole run, ended.
 */
class DownloadResult {
    final DownloadStatus status;
    final DownloadError error;
    final PauseReason pauseReason;

    DownloadResult(DownloadStatus status, DownloadError error) {
        this.status = status;
        this.error = error;
        this.pauseReason = null;
    }

    DownloadResult(DownloadStatus status, PauseReason pauseReason) {
        this.status = status;
        this.error = null;
        this.pauseReason = pauseReason;
    }

    @Override
    public String toString() {
        return status + (error != null ? " " + error : "") + (pauseReason != null ? " " + pauseReason : "");
    }
}
