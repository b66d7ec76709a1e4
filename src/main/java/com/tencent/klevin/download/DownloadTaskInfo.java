/*
 * Holds a snapshot of one task's fields for listeners. It is filled through the nested Builder's
 * chained setters and handed out by build; fields left unset keep Java defaults (null, 0 or
 * false).
 */
package com.tencent.klevin.download;

import java.util.List;
import java.util.Map;

/**
 * A copy of a task's state as listeners see it. Each field is named after its builder setter,
 * except name, which setFileName fills.
 */
public class DownloadTaskInfo {
    /**
     * The id that DownloadManager.pauseDownload takes.
     */
    public int taskId;
    public String url;
    public String name;
    public String folderPath;
    public String businessId;
    public DownloadPriority priority;
    public String contentType;
    public long sizeLimit;
    public int progress;
    public long remoteFileSize;
    public TaskType downloadType;
    public long downloadedSize;
    public PauseReason pauseReason;
    public Map<String, String> headers;
    public List<String> backupUrls;
    public DownloadStatus status;
    public String referer;
    public boolean allNetwork;
    public DownloadError errorDetail;

    /**
     * Fills one DownloadTaskInfo in place, and each setter returns this builder so calls chain.
     */
    public static final class Builder {
        private final DownloadTaskInfo info = new DownloadTaskInfo();

        public Builder setTaskId(int taskId) {
            info.taskId = taskId;
            return this;
        }

        public Builder setUrl(String url) {
            info.url = url;
            return this;
        }

        public Builder setFileName(String name) {
            info.name = name;
            return this;
        }

        public Builder setFolderPath(String folderPath) {
            info.folderPath = folderPath;
            return this;
        }

        public Builder setBusinessId(String businessId) {
            info.businessId = businessId;
            return this;
        }

        public Builder setPriority(DownloadPriority priority) {
            info.priority = priority;
            return this;
        }

        public Builder setContentType(String contentType) {
            info.contentType = contentType;
            return this;
        }

        public Builder setSizeLimit(long sizeLimit) {
            info.sizeLimit = sizeLimit;
            return this;
        }

        public Builder setProgress(int progress) {
            info.progress = progress;
            return this;
        }

        public Builder setRemoteFileSize(long remoteFileSize) {
            info.remoteFileSize = remoteFileSize;
            return this;
        }

        public Builder setDownloadType(TaskType downloadType) {
            info.downloadType = downloadType;
            return this;
        }

        public Builder setDownloadedSize(long downloadedSize) {
            info.downloadedSize = downloadedSize;
            return this;
        }

        /**
         * Null when never set, which is distinct from an explicit PauseReason.NONE.
         */
        public Builder setPauseReason(PauseReason pauseReason) {
            info.pauseReason = pauseReason;
            return this;
        }

        /**
         * Keeps the caller's map itself, not a copy, so later changes to that map show in the
         * built info.
         */
        public Builder setHeaders(Map<String, String> headers) {
            info.headers = headers;
            return this;
        }

        /**
         * Keeps the caller's list itself, so later changes to it show here too.
         */
        public Builder setBackupUrls(List<String> backupUrls) {
            info.backupUrls = backupUrls;
            return this;
        }

        public Builder setStatus(DownloadStatus status) {
            info.status = status;
            return this;
        }

        public Builder setReferer(String referer) {
            info.referer = referer;
            return this;
        }

        public Builder setAllNetwork(boolean allNetwork) {
            info.allNetwork = allNetwork;
            return this;
        }

        public Builder setErrorDetail(DownloadError errorDetail) {
            info.errorDetail = errorDetail;
            return this;
        }

        /**
         * Returns the builder's own instance rather than a copy. Setters called after build still
         * change the returned object, and a second build returns that same object, so use a fresh
         * Builder for each snapshot.
         */
        public DownloadTaskInfo build() {
            return info;
        }
    }
}
