/*
 * Carries one status change and its info to the dispatcher's handler thread, where run hands both
 * to dispatch.
 */
package com.tencent.klevin.download.runner;

import com.tencent.klevin.download.DownloadStatus;
import com.tencent.klevin.download.DownloadTaskInfo;

class CallbackRunnable implements Runnable {

    final CallbackDispatcher dispatcher;
    final DownloadStatus status;
    final DownloadTaskInfo info;

    CallbackRunnable(CallbackDispatcher dispatcher, DownloadStatus status, DownloadTaskInfo info) {
        this.dispatcher = dispatcher;
        this.status = status;
        this.info = info;
    }

    @Override
    public void run() {
        dispatcher.dispatch(status, info);
    }

}
