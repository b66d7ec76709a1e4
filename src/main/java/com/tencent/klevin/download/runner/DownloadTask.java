/*
 * Holds the whole state of one download, fixed to its taskId and url. Most setters change a field
 * and then report the new value to the TaskFieldUpdater as a TaskTable column keyed by taskId.
 * Enums are reported as their ordinal, and nothing is reported when the updater is null. The
 * nested builder fills fields directly without any reports, so a task can be created or restored
 * from known values without writing them back. reset returns a task to a not-started state through
 * the reporting setters. The path helpers join folderPath with fileName or localFileName.
 */
package com.tencent.klevin.download.runner;

import android.text.TextUtils;

import com.tencent.klevin.download.DownloadError;
import com.tencent.klevin.download.DownloadPriority;
import com.tencent.klevin.download.DownloadStatus;
import com.tencent.klevin.download.PauseReason;
import com.tencent.klevin.download.ResumeSupport;
import com.tencent.klevin.download.TaskType;
import com.tencent.klevin.download.db.TaskFieldUpdater;
import com.tencent.klevin.download.db.TaskTable;
import com.tencent.klevin.download.db.ValueType;
import com.tencent.klevin.util.Utils;

import java.io.File;
import java.util.List;
import java.util.Map;

public class DownloadTask {
    /**
     * Receives every column change. It may be null, in which case the setters only change the
     * field.
     */
    final TaskFieldUpdater callback;
    final int taskId;
    final String url;
    private DownloadError errorDetail;
    private DownloadStatus status;
    private String fileName;
    private long fileSize;
    private long downloadedSize;
    private int progress;
    private long createTime;
    private long doneTime;
    private PauseReason pauseReason;
    private long remoteFileSize;
    private String remoteMd5;
    private String extraInfo;
    private String eTag;
    private String contentType;
    String folderPath;            // 下载文件所在目录
    private String referer;
    private String host;
    private ResumeSupport detectResult;
    private String realPath;              // 数据源的实际路径
    private String runPath;
    String sourcePath;
    private String cookie;
    String checksum;
    private int stage;
    private long sizeLimit;
    private String sourceTag;
    private Map<String, String> headers;
    private String businessId;
    private String localFileName;
    private boolean resumable;
    private String tag;
    private String cacheKey;

    private NetworkPolicy networkPolicy;
    private TaskType downloadType;
    private DownloadPriority priority;

    private List<String> backupUrls;

    private DownloadTask(TaskFieldUpdater callback, int taskId, String url) {
        this.callback = callback;
        this.taskId = taskId;
        this.url = url;
    }

    /**
     * Each call in this class passes false as the last argument.
     */
    private void notifyChange(ValueType type, String prop, Object value) {
        if (callback != null) {
            callback.update(taskId, type, prop, value, false);
        }
    }

    protected void setProgress(int progress) {
        this.progress = progress;
        notifyChange(ValueType.INT, TaskTable.Column.PROGRESS.column, progress);
    }

    /**
     * A null is rejected before the field changes, so a failed call leaves the field and the
     * stored column as they were.
     */
    void setDetectResult(ResumeSupport detectResult) {
        if (detectResult == null) {
            throw new IllegalArgumentException("DetectResult can not be NUll");
        }
        this.detectResult = detectResult;
        notifyChange(ValueType.INT, TaskTable.Column.DETECT_RESULT.column, detectResult.ordinal());
    }

    protected void setErrorDetail(DownloadError errorDetail) {
        this.errorDetail = errorDetail;
        // A null error is written as code 0 with an empty message, which clears the column pair.
        // Otherwise the code and the message go out as two separate updates, in that order.
        if (errorDetail == null) {
            notifyChange(ValueType.INT, TaskTable.Column.ERROR_CODE.column, 0);
            notifyChange(ValueType.STRING, TaskTable.Column.ERROR_MSG.column, "");
        } else {
            notifyChange(ValueType.INT, TaskTable.Column.ERROR_CODE.column, errorDetail.code);
            notifyChange(ValueType.STRING, TaskTable.Column.ERROR_MSG.column, errorDetail.message);
        }
    }

    protected void setStatus(DownloadStatus status) {
        // A null throws before anything changes. The stored value is status.ordinal(), so the
        // order of the DownloadStatus constants is part of what gets persisted.
        if (status == null) {
            throw new IllegalArgumentException("downloadStatus can not be NUll");
        }
        this.status = status;
        notifyChange(ValueType.INT, TaskTable.Column.STATUS.column, status.ordinal());
    }

    protected void setPauseReason(PauseReason pauseReason) {
        // Same rule as setStatus: a null is rejected, and the ordinal is what gets stored.
        if (pauseReason == null) {
            throw new IllegalArgumentException("pauseReason can not be NUll");
        }
        this.pauseReason = pauseReason;
        notifyChange(ValueType.INT, TaskTable.Column.PAUSE_REASON.column, pauseReason.ordinal());
    }

    void setETag(String eTag) {
        this.eTag = eTag;
        notifyChange(ValueType.STRING, TaskTable.Column.E_TAG.column, eTag);
    }

    void setStage(int stage) {
        this.stage = stage;
        notifyChange(ValueType.INT, TaskTable.Column.STAGE.column, stage);
    }

    protected void setDoneTime(long doneTime) {
        this.doneTime = doneTime;
        notifyChange(ValueType.LONG, TaskTable.Column.DONE_TIME.column, doneTime);
    }

    protected void setFileName(String fileName) {
        this.fileName = fileName;
        notifyChange(ValueType.STRING, TaskTable.Column.FILE_NAME.column, fileName);
    }

    // 同时按远程文件大小更新进度
    protected void setDownloadedSize(long downloadedSize) {
        this.downloadedSize = downloadedSize;
        long remoteSize = getRemoteFileSize();
        // Progress is recomputed only when the remote size is known; with a remote size of 0 the
        // old progress stays. Example: 512000 of 1024000 bytes gives 0.5 * 100 = 50. The int cast
        // truncates, so 1023 of 1024 gives 99, and only a full download gives 100.
        if (remoteSize > 0L) {
            setProgress((int) ((float) downloadedSize / remoteSize * 100.0F));
        }
        // The updater sees the PROGRESS change before the DOWNLOAD_SIZE change.
        notifyChange(ValueType.LONG, TaskTable.Column.DOWNLOAD_SIZE.column, downloadedSize);
    }

    void setHost(String host) {
        this.host = host;
        notifyChange(ValueType.STRING, TaskTable.Column.HOST.column, host);
    }

    protected void setRemoteFileSize(long remoteFileSize) {
        this.remoteFileSize = remoteFileSize;
        notifyChange(ValueType.LONG, TaskTable.Column.REMOTE_FILE_SIZE.column, remoteFileSize);
    }

    void setRealPath(String realPath) {
        this.realPath = realPath;
        notifyChange(ValueType.STRING, TaskTable.Column.REAL_PATH.column, realPath);
    }

    /**
     * This is the one setter here that sends nothing to the updater, so the value lives only on
     * this object.
     */
    void setSizeLimit(long sizeLimit) {
        this.sizeLimit = sizeLimit;
    }

    void setRemoteMd5(String remoteMd5) {
        this.remoteMd5 = remoteMd5;
        notifyChange(ValueType.STRING, TaskTable.Column.REMOTE_MD5.column, remoteMd5);
    }

    void setRunPath(String runPath) {
        this.runPath = runPath;
        notifyChange(ValueType.STRING, TaskTable.Column.RUN_PATH.column, runPath);
    }

    void setCreateTime(long createTime) {
        this.createTime = createTime;
        notifyChange(ValueType.LONG, TaskTable.Column.CREATE_TIME.column, createTime);
    }

    /**
     * Collects initial values, and build copies them onto a new task without calling the task's
     * setters, so nothing reaches the updater. Defaults are NORMAL priority and type, NONE for
     * status, pause reason and detect result, and the WIFI network policy. Every other field
     * starts at zero, false or null.
     */
    public static final class DownloadTaskBuilder {
        /**
         * Filled by setSecondaryChecksum and copied to the task's checksum, which getChecksum
         * returns.
         */
        String checksum;
        TaskFieldUpdater callback;
        int taskId;
        String sourcePath;
        String url;
        String folderPath;
        private String businessId;
        private DownloadPriority priority = DownloadPriority.NORMAL;
        private TaskType downloadType = TaskType.NORMAL;
        private long fileSize;
        private String fileName;
        private DownloadStatus status = DownloadStatus.NONE;
        private long downloadedSize;
        private int progress;
        private PauseReason pauseReason = PauseReason.NONE;
        private DownloadError errorDetail;
        private long createTime;
        private long doneTime;
        private long remoteFileSize;
        private String remoteMd5;
        private String extraInfo;
        private String eTag;
        private String cookie;
        private String host;
        private String contentType;
        private String referer;
        private ResumeSupport detectResult = ResumeSupport.NONE;
        private String realPath;              // 数据源的实际路径
        private String runPath;
        private int stage;

        private NetworkPolicy networkPolicy = NetworkPolicy.WIFI;

        private long sizeLimit;

        private String sourceTag;

        private String localFileName;
        private Map<String, String> headers;
        private List<String> backupUrls;
        private boolean resumable;
        private String tag;
        private String cacheKey;

        DownloadTaskBuilder(TaskFieldUpdater callback, int taskId, String url) {
            this.callback = callback;
            this.taskId = taskId;
            this.url = url;
        }

        public DownloadTask.DownloadTaskBuilder setProgress(int progress) {
            this.progress = progress;
            return this;
        }

        public DownloadTask.DownloadTaskBuilder setCreateTime(long createTime) {
            this.createTime = createTime;
            return this;
        }

        public DownloadTask.DownloadTaskBuilder setDetectResult(ResumeSupport detectResult) {
            this.detectResult = detectResult;
            return this;
        }

        public DownloadTask.DownloadTaskBuilder setNetworkPolicy(NetworkPolicy networkPolicy) {
            this.networkPolicy = networkPolicy;
            return this;
        }

        public DownloadTask.DownloadTaskBuilder setErrorDetail(DownloadError errorDetail) {
            this.errorDetail = errorDetail;
            return this;
        }

        public DownloadTask.DownloadTaskBuilder setPriority(DownloadPriority priority) {
            this.priority = priority;
            return this;
        }

        public DownloadTask.DownloadTaskBuilder setStatus(DownloadStatus status) {
            this.status = status;
            return this;
        }

        public DownloadTask.DownloadTaskBuilder setDownloadType(TaskType downloadType) {
            this.downloadType = downloadType;
            return this;
        }

        public DownloadTask.DownloadTaskBuilder setPauseReason(PauseReason pauseReason) {
            this.pauseReason = pauseReason;
            return this;
        }

        public DownloadTask.DownloadTaskBuilder setBackupUrls(List<String> backupUrls) {
            this.backupUrls = backupUrls;
            return this;
        }

        public DownloadTask.DownloadTaskBuilder setHeaders(Map<String, String> headers) {
            this.headers = headers;
            return this;
        }


        public DownloadTask.DownloadTaskBuilder setBusinessId(String businessId) {
            this.businessId = businessId;
            return this;
        }

        public DownloadTask.DownloadTaskBuilder setResumable(boolean resumable) {
            this.resumable = resumable;
            return this;
        }

        /**
         * Overwrites networkPolicy, so whichever of this and setNetworkPolicy is called last wins.
         * False always means WIFI, not the previous value.
         */
        public DownloadTask.DownloadTaskBuilder setAllNetwork(boolean allNetwork) {
            this.networkPolicy = allNetwork ? NetworkPolicy.ALL_NETWORK : NetworkPolicy.WIFI;
            return this;
        }

        /**
         * Each call makes a fresh task from the builder's current values. Headers and backupUrls
         * are assigned as references, so the task and the builder share those objects.
         */
        public DownloadTask build() {
            DownloadTask task = new DownloadTask(callback, taskId, url);
            task.fileName = fileName;
            task.status = status;
            task.downloadedSize = downloadedSize;
            task.progress = progress;
            task.pauseReason = pauseReason;
            task.errorDetail = errorDetail;
            task.createTime = createTime;
            task.doneTime = doneTime;
            task.remoteFileSize = remoteFileSize;
            task.remoteMd5 = remoteMd5;
            task.eTag = eTag;
            // 检测
            task.detectResult = detectResult;
            task.realPath = realPath;
            task.runPath = runPath;
            task.stage = stage;
            task.sizeLimit = sizeLimit;

            task.host = host;
            task.extraInfo = extraInfo;
            task.resumable = resumable;
            task.networkPolicy = networkPolicy;
            task.downloadType = downloadType;
            task.referer = referer;
            task.localFileName = localFileName;
            task.tag = tag;
            task.sourcePath = sourcePath;
            task.cacheKey = cacheKey;
            task.headers = headers;
            task.sourceTag = sourceTag;
            task.folderPath = folderPath;
            task.businessId = businessId;
            task.contentType = contentType;
            task.fileSize = fileSize;
            task.priority = priority;

            task.checksum = this.checksum;
            task.cookie = cookie;
            task.backupUrls = backupUrls;
            return task;
        }

        public DownloadTask.DownloadTaskBuilder setStage(int stage) {
            this.stage = stage;
            return this;
        }

        public DownloadTask.DownloadTaskBuilder setDoneTime(long doneTime) {
            this.doneTime = doneTime;
            return this;
        }

        public DownloadTask.DownloadTaskBuilder setSourcePath(String sourcePath) {
            this.sourcePath = sourcePath;
            return this;
        }

        public DownloadTask.DownloadTaskBuilder setETag(String eTag) {
            this.eTag = eTag;
            return this;
        }

        public DownloadTask.DownloadTaskBuilder setDownloadedSize(long downloadedSize) {
            this.downloadedSize = downloadedSize;
            return this;
        }

        public DownloadTask.DownloadTaskBuilder setContentType(String contentType) {
            this.contentType = contentType;
            return this;
        }

        public DownloadTask.DownloadTaskBuilder setFileSize(long fileSize) {
            this.fileSize = fileSize;
            return this;
        }

        public DownloadTask.DownloadTaskBuilder setCookie(String cookie) {
            this.cookie = cookie;
            return this;
        }

        public DownloadTask.DownloadTaskBuilder setRemoteFileSize(long remoteFileSize) {
            this.remoteFileSize = remoteFileSize;
            return this;
        }

        public DownloadTask.DownloadTaskBuilder setFileName(String fileName) {
            this.fileName = fileName;
            return this;
        }

        public DownloadTask.DownloadTaskBuilder setFolderPath(String folderPath) {
            this.folderPath = folderPath;
            return this;
        }

        public DownloadTask.DownloadTaskBuilder setHost(String host) {
            this.host = host;
            return this;
        }

        public DownloadTask.DownloadTaskBuilder setReferer(String referer) {
            this.referer = referer;
            return this;
        }

        public DownloadTask.DownloadTaskBuilder setSourceTag(String sourceTag) {
            this.sourceTag = sourceTag;
            return this;
        }

        public DownloadTask.DownloadTaskBuilder setRealPath(String realPath) {
            this.realPath = realPath;
            return this;
        }

        public DownloadTask.DownloadTaskBuilder setSecondaryChecksum(String secondaryChecksum) {
            this.checksum = secondaryChecksum;
            return this;
        }

        public DownloadTask.DownloadTaskBuilder setRemoteMd5(String remoteMd5) {
            this.remoteMd5 = remoteMd5;
            return this;
        }

        public DownloadTask.DownloadTaskBuilder setExtraInfo(String extraInfo) {
            this.extraInfo = extraInfo;
            return this;
        }

        public DownloadTask.DownloadTaskBuilder setRunPath(String runPath) {
            this.runPath = runPath;
            return this;
        }

        public DownloadTask.DownloadTaskBuilder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        public DownloadTask.DownloadTaskBuilder setLocalFileName(String localFileName) {
            this.localFileName = localFileName;
            return this;
        }

        public DownloadTask.DownloadTaskBuilder setCacheKey(String cacheKey) {
            this.cacheKey = cacheKey;
            return this;
        }

    }

    public TaskListener getListener() {
        return null;
    }

    public String getTag() {
        return tag;
    }

    public boolean isResumable() {
        return resumable;
    }

    public NetworkPolicy getNetworkPolicy() {
        return networkPolicy;
    }

    public String getBusinessId() {
        return businessId;
    }

    public List<String> getBackupUrls() {
        return backupUrls;
    }

    public DownloadPriority getPriority() {
        return priority;
    }

    public TaskType getDownloadType() {
        return downloadType;
    }

    public String getChecksum() {
        return checksum;
    }

    public String getConnectHost() {
        return host;
    }

    public String getContentType() {
        return contentType;
    }

    public String getCookie() {
        return cookie;
    }

    public DownloadError getErrorDetail() {
        return errorDetail;
    }

    /**
     * @return 文件名(不包括路径)
     */
    public String getFileName() {
        return fileName;
    }

    public long getFileSize() {
        return fileSize;
    }

    /**
     * @return 下载文件所在目录
     */
    public String getFolderPath() {
        return folderPath;
    }

    /**
     * Folder /a/b and name x.apk give /a/b/x.apk. An empty or null folder gives an empty string
     * whatever the name is. A null fileName ends the path with the text null.
     */
    String getFullPath() {
        if (TextUtils.isEmpty(getFolderPath())) {
            return "";
        }
        return getFolderPath() + "/" + fileName;
    }

    /**
     * Checks the final file at folder plus fileName, not the localFileName that deleteFile
     * removes. With an empty folder the path is empty, and File("").exists() is false.
     */
    public boolean isFileExists() {
        File file = new File(getFullPath());
        return file.exists();
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public String getReferer() {
        return referer;
    }

    public String getRealPath() {
        return realPath;
    }

    public String getETag() {
        return eTag;
    }

    public String getRemoteMd5() {
        return remoteMd5;
    }

    public String getLocalFileName() {
        return localFileName;
    }

    public long getDoneTime() {
        return doneTime;
    }

    public String getExtraInfo() {
        return extraInfo;
    }

    public ResumeSupport getDetectResult() {
        return detectResult;
    }

    public int getProgress() {
        return progress;
    }

    public DownloadStatus getStatus() {
        return status;
    }

    public PauseReason getPauseReason() {
        return pauseReason;
    }

    public long getDownloadedSize() {
        return downloadedSize;
    }

    public long getRemoteFileSize() {
        return remoteFileSize;
    }

    public int getStage() {
        return stage;
    }

    public long getSizeLimit() {
        return sizeLimit;
    }

    public String getSourcePath() {
        return sourcePath;
    }

    public String getRunPath() {
        return runPath;
    }

    public String getSourceTag() {
        return sourceTag;
    }

    public int getTaskId() {
        return taskId;
    }

    public String getUrl() {
        return url;
    }

    public long getCreateTime() {
        return createTime;
    }

    public String getCacheKey() {
        return cacheKey;
    }

    /**
     * Every step goes through a reporting setter, so each reset value also reaches the updater.
     * The url, fileName, folderPath, localFileName, headers and priority are kept. realPath goes
     * back to the url, and createTime becomes now.
     */
    void reset() {
        setStatus(DownloadStatus.NONE);
        // This runs while the old remote size is still set, so progress is reset too: with remote
        // 2000 and 1500 downloaded, progress goes from 75 to 0. If setRemoteFileSize(0) ran first,
        // progress would keep its old value.
        setDownloadedSize(0);
        setPauseReason(PauseReason.NONE);
        setErrorDetail(null);
        setDoneTime(0);
        setRemoteFileSize(0);
        setRemoteMd5(null);
        setETag(null);
        setRealPath(getUrl());
        setRunPath(null);
        setStage(0);
        setDetectResult(ResumeSupport.NONE);
        // sizeLimit is cleared on this object only, because setSizeLimit sends no update.
        setSizeLimit(0);
        setCreateTime(Utils.currentTimeMillis());
        setHost(null);
    }

    /**
     * Targets folder/localFileName, which the factory fills from Utils.getTempFileName, rather
     * than fileName. Nothing happens if either part is empty, and the boolean from delete is not
     * checked.
     */
    protected void deleteFile() {
        String folder = getFolderPath();
        if (!TextUtils.isEmpty(folder)) {
            File file = new File(folder);
            String localFileName = getLocalFileName();
            if (!TextUtils.isEmpty(localFileName)) {
                File delete = new File(file, localFileName);
                delete.delete();
            }
        }
    }

    @Override
    public String toString() {
        // Covers identity, priority, size, progress, status, error and network fields. Headers,
        // checksums and the other paths are left out.
        return  "TASK_ID=[" + taskId + "], "
                + "url='" + url + '\'' + ", "
                + "fileName='" + fileName + '\'' + ", "
                + "folderPath='" + folderPath + '\'' + ", "
                + "businessId='" + businessId + '\'' + ", "
                + "priority=" + priority + ", "
                + "fileSize=" + fileSize + ", "
                + "downloadStatus=" + status + ", "
                + "downloadedSize=" + downloadedSize + ", "
                + "progress=" + progress + ", "
                + "pauseReason=" + pauseReason + ", "
                + "errorDetail=" + errorDetail + ", "
                + "networkPolicy=" + networkPolicy;
    }

}
