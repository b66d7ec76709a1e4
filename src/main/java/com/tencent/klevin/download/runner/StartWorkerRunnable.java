/*
 * Each SliceWorker this DownloadRunner.WorkerVisitor visits is submitted to the shared
 * TaskExecutor, so visiting a runner's workers with it starts each one there.
 */
package com.tencent.klevin.download.runner;

import com.tencent.klevin.utils.TaskExecutor;

/**
 * Runs a worker of the runner on the executor.
 */
class StartWorkerRunnable implements DownloadRunner.WorkerVisitor {
    final DownloadRunner runner;
    final TaskExecutor executor;

    StartWorkerRunnable(DownloadRunner runner, TaskExecutor executor) {
        this.runner = runner;
        this.executor = executor;
    }

    @Override
    public void visit(SliceWorker worker) {
        executor.execute(worker);
    }
}
