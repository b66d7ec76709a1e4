/*
 * Is the dispatcher's handle on one running task: the dispatcher sets a Callback, then calls
 * start, pause or destroy. The Callback receives completion, a pause with its reason, or a failure
 * with its error, each together with the controller and its task.
 */
package com.tencent.klevin.download.runner;

import com.tencent.klevin.download.DownloadError;
import com.tencent.klevin.download.PauseReason;

/**
 * One running task as the dispatcher drives it.
 */
interface DownloadController {
    DownloadTask getTask();

    void setCallback(Callback callback);

    void pause(PauseReason pauseReason);

    void destroy();

    void start();

    interface Callback {
        void onComplete(DownloadController controller, DownloadTask task);

        void onPause(DownloadController controller, DownloadTask task, PauseReason reason);

        void onFailed(DownloadController controller, DownloadTask task, DownloadError error);
    }
}
