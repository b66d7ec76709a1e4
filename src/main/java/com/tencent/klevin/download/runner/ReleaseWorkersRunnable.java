package com.tencent.klevin.download.runner;

/**
 * Stops a worker of the runner without any further callback from it.
 */
class ReleaseWorkersRunnable implements DownloadRunner.WorkerVisitor {
    final DownloadRunner runner;

    ReleaseWorkersRunnable(DownloadRunner runner) {
        this.runner = runner;
    }

    @Override
    public void visit(SliceWorker worker) {
        worker.stop();
    }
}
