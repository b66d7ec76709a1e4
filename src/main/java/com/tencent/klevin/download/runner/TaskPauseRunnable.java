/*
 * Runs one controller through DownloadExecutorHolder.runTask for a pause, then asks the holder to
 * schedule its next entry.
 */
package com.tencent.klevin.download.runner;

class TaskPauseRunnable implements Runnable {
    final DownloadExecutorHolder holder;
    final DownloadController controller;

    TaskPauseRunnable(DownloadExecutorHolder holder, DownloadController controller) {
        this.holder = holder;
        this.controller = controller;
    }

    @Override
    public void run() {
        DownloadExecutorHolder.runTask(holder, controller);
        holder.scheduleNext();
    }
}
