/*
 * Collects the figures of one run in DownloadStats. build turns them into one text line, and
 * report writes that line to the download log under KLEVINSDK_DOWNLOAD::Report.
 */
package com.tencent.klevin.download.runner;

import com.tencent.klevin.util.DownloadLog;

/**
 * The figures of one finished download. The SDK's report server is an ad service and is not
 * rebuilt: reports go to the download log.
 */
class DownloadReport {
    private final String text;

    private DownloadReport(String text) {
        this.text = text;
    }

    void report() {
        DownloadLog.log("KLEVINSDK_DOWNLOAD::Report", text);
    }

    static class DownloadStats {
        private DownloadTask task;
        private final StringBuilder workers = new StringBuilder();
        private long costTime;
        private long speed;

        void setTask(DownloadTask task) {
            this.task = task;
        }

        /**
         * Shares its lock with build, so a line being appended is either wholly in the report or
         * not in it. Each entry is bracketed, for example [WORKER_ID=3 bytes=1024 ms=50].
         */
        synchronized void addWorkerStats(String stats) {
            workers.append('[').append(stats).append(']');
        }

        void setCostTime(long costTime) {
            this.costTime = costTime;
        }

        void setSpeed(long speed) {
            this.speed = speed;
        }

        /**
         * Needs setTask first; the size is read from the task when build runs.
         */
        synchronized DownloadReport build() {
            return new DownloadReport("TASK_ID=[" + task.getTaskId() + "], url=[" + task.getUrl()
                    + "], size=[" + task.getDownloadedSize() + "], costTime=[" + costTime
                    + "], speed=[" + speed + "], workers=" + workers);
        }
    }
}
