package com.tencent.klevin.download.runner;

/**
 * Stops a worker of the runner without any further callback from it.
 */
class DestroyRunnable implements DownloadRunner.WorkerVisitor {
    final DownloadRunner runner;

    DestroyRunnable(DownloadRunner runner) {
        this.runner = runner;
    }

    @Override
    public void visit(SliceWorker worker) {
        worker.stop();
    }
}
