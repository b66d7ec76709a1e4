/*
 * Runs one controller through DownloadExecutorHolder.runTask for a start, then asks the holder to
 * schedule its next entry.
 */
package com.tencent.klevin.download.runner;

class TaskStartRunnable implements Runnable {
    final DownloadExecutorHolder holder;
    final DownloadController controller;

    TaskStartRunnable(DownloadExecutorHolder holder, DownloadController controller) {
        this.holder = holder;
        this.controller = controller;
    }

    @Override
    public void run() {
        DownloadExecutorHolder.runTask(holder, controller);
        holder.scheduleNext();
    }
}
