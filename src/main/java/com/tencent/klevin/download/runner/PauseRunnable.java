package com.tencent.klevin.download.runner;

import com.tencent.klevin.download.PauseReason;

/**
 * Pauses a worker of the runner; the worker then reports a PAUSE result.
 */
class PauseRunnable implements DownloadRunner.WorkerVisitor {
    final DownloadRunner runner;
    final PauseReason reason;

    PauseRunnable(DownloadRunner runner, PauseReason reason) {
        this.runner = runner;
        this.reason = reason;
    }

    @Override
    public void visit(SliceWorker worker) {
        worker.pause(reason);
    }
}
