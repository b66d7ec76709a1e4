package com.tencent.klevin.download.runner;

import com.tencent.klevin.download.DownloadError;
import com.tencent.klevin.download.PauseReason;
import com.tencent.klevin.download.slice.DownloadSlice;
import com.tencent.klevin.network.HttpRequest;

/**
 * Fetches one byte range of a task (or the whole body) when the executor runs it.
 */
interface SliceWorker extends Runnable {
    int getId();

    /** Ends the worker without any further callback. */
    void stop();

    /** Ends the worker, which then reports a PAUSE result with the reason. */
    void pause(PauseReason reason);

    String getRunInfo();

    String getStats();

    void setDetectListener(DetectListener listener);

    void setProgressListener(ProgressListener listener);

    void setResultListener(ResultListener listener);

    interface DetectListener {
        /** Returns the slice the detect worker goes on with, or null for the whole body. */
        DownloadSlice onDetectResult(SliceWorker worker, HttpRequest.HttpResponse response, String url);
    }

    interface ProgressListener {
        /**
         * increment is the bytes just written, not a running total.
         */
        void onProgress(int taskId, long increment);
    }

    interface ResultListener {
        void onResult(int workerId, DownloadResult result);

        /**
         * Called after each write with the slice's new position.
         */
        void saveSlice(int workerId, DownloadSlice slice);

        /**
         * Called only when a slice request gets an answer other than 206, just before the FAILED
         * result.
         */
        void onWorkerError(SliceWorker worker, DownloadError error);
    }
}
