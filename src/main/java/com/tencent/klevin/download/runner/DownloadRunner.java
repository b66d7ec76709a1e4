/*
 * Runs one download task by splitting it across slice workers and merging their callbacks into one
 * task status. The constructor keeps saved slices only if a non-empty local file exists, opens the
 * file writer and builds workers without starting them; start() then submits them to the executor.
 * Workers report back through onDetectResult, onProgress, saveSlice, onWorkerError and onResult,
 * and the last onResult merges every worker's result into complete, pause or fail. A failure can
 * switch to an HTTP DNS address (stage 1) or an alternate URL (stage 2) and restart workers at
 * once. Otherwise notifyStatus updates the task, the callback and the state listener, while the
 * log buffer collects the run path.
 */
package com.tencent.klevin.download.runner;

import android.os.SystemClock;
import android.text.TextUtils;
import android.util.SparseArray;

import com.tencent.klevin.SdkContext;
import com.tencent.klevin.base.log.ARMLog;
import com.tencent.klevin.download.DownloadError;
import com.tencent.klevin.download.DownloadStatus;
import com.tencent.klevin.download.PauseReason;
import com.tencent.klevin.download.ResumeSupport;
import com.tencent.klevin.download.TaskType;
import com.tencent.klevin.download.apk.ApkDownloadHandler;
import com.tencent.klevin.download.config.DownloadConfig;
import com.tencent.klevin.download.data.DownloadCallback;
import com.tencent.klevin.download.dns.HttpDnsResolver;
import com.tencent.klevin.download.io.FileWriter;
import com.tencent.klevin.download.io.FileWriterImpl;
import com.tencent.klevin.network.HttpRequest;
import com.tencent.klevin.network.NetworkType;
import com.tencent.klevin.download.slice.DownloadSlice;
import com.tencent.klevin.util.DownloadLog;
import com.tencent.klevin.util.SpeedMeter;
import com.tencent.klevin.util.Utils;
import com.tencent.klevin.utils.TaskExecutor;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public class DownloadRunner implements DownloadController, SliceWorker.DetectListener,
        SliceWorker.ProgressListener, SliceWorker.ResultListener {
    private static final String KLEVINSDK_DOWNLOAD_DTAG = "KLEVINSDK_DOWNLOAD::DownloadRunner";

    private final DownloadTask task;
    private final int taskId;
    private final DownloadConfig config;
    private final DownloadStateListener listener;
    private final FileWriter fileWriter;
    /**
     * Slices to resume from. They are filled only when the local file is usable or detection has
     * created them, and an empty list makes initWorkers start a detect worker.
     */
    private final List<DownloadSlice> slices = new ArrayList<>();
    /**
     * Live workers keyed by worker id and guarded by locking the map itself. onResult treats an
     * empty map as every worker having finished.
     */
    private final SparseArray<SliceWorker> workers = new SparseArray<>();
    private Callback callback;
    private DownloadCallback downloadCallback;
    /**
     * Byte total shared by all workers, seeded from the task's stored size in initWorkers so that
     * progress continues from where it was.
     */
    private AtomicLong downloadedBytes = new AtomicLong();
    /**
     * Run path text built from recovery attempts and each worker's run info. It is copied into the
     * task on failure or completion.
     */
    private final StringBuffer log = new StringBuffer();
    private final DownloadReport.DownloadStats stats = new DownloadReport.DownloadStats();
    private long startTime = 0;
    /**
     * One entry per finished worker, guarded by its own lock. It is cleared after each final
     * decision so that a restart starts empty.
     */
    private final List<DownloadResult> results = new ArrayList<>();
    private final SpeedMeter speedMeter = new SpeedMeter();
    /**
     * Time of the last PROGRESS notification, used to throttle them to one per 300 ms.
     */
    private long lastProgressTime;
    /**
     * Network type when workers were last built. onResult compares it with the current type to
     * tell a network change from a real failure.
     */
    private NetworkType lastNetworkType;
    /**
     * Created only for APK tasks, and every use below is guarded by the same APK type check.
     */
    private ApkDownloadHandler apkHandler;

    DownloadRunner(DownloadTask task, List<DownloadSlice> sliceList, DownloadConfig config,
                   DownloadCallback downloadCallback) {
        this.task = task;
        this.taskId  = this.task.getTaskId();
        this.config = config;
        this.listener = config.getStateListener();
        this.fileWriter = new FileWriterImpl(taskId);
        this.downloadCallback = downloadCallback;
        if (task.getDownloadType() == TaskType.APK) {
            this.apkHandler = new ApkDownloadHandler(SdkContext.getInstance().getAppContext(), task);
        }
        DownloadLog.debug(KLEVINSDK_DOWNLOAD_DTAG, "create DownloadRunner sliceList=[" + sliceList + "], " + task);
        // Saved slices are only worth resuming if the partial file is still on disk. Otherwise
        // they are deleted from storage, and the empty slice list makes initWorkers fall back to
        // detection.
        if (sliceList != null && !sliceList.isEmpty()) {
            boolean checkWriteFile = checkWriteFile(task);
            DownloadLog.debug(KLEVINSDK_DOWNLOAD_DTAG, "create DownloadRunner checkWriteFile=[" + checkWriteFile + "], " + task);
            if (checkWriteFile) { // 文件在本地存在并且可用
                slices.addAll(sliceList);
            } else { // 文件不存在或者不可用分片不可用
                downloadCallback.deleteSlices(taskId);
            }
        }
        // If the file cannot be opened, the failure is reported with -300000, a code handleFailure
        // does not retry, and the exception is rethrown so no runner is returned.
        try {
            ensureFileWriter();
        } catch (FileWriterException fe) {
            handleRunnerError(-300000, fe.getMessage());
            throw fe;
        }
        stats.setTask(task);
        // Base time for the cost and speed that updateStats reports.
        startTime = SystemClock.elapsedRealtime();
        log.setLength(0);
        // Workers are only registered here; start() submits them to the executor.
        initWorkers(false);
    }


    /**
     * Each status adds its weight to a sum, so selectResult can tell from the total which statuses
     * occurred.
     */
    private static final int RESULT_UNKNOWN = 1000;
    private static final int RESULT_COMPLETED = 1;
    private static final int RESULT_PAUSE = 10;
    private static final int RESULT_FAILED = 100;

    /**
     * Merges worker results into one. For example, three workers with two completes and one pause
     * sum to 12: that is below 100, so no failure, and it is not 3, so the pause result wins.
     * Three completes sum to 3, which equals size times 1, so the last result is returned. An
     * empty list gives a failed result with -400001.
     */
    private DownloadResult selectResult(List<DownloadResult> results) {
        if (results.isEmpty()) {
            return new DownloadResult(DownloadStatus.FAILED, new DownloadError(-400001, "Download Result List is NUll"));
        }
        int resultCodeTotal = 0;
        DownloadResult res = null;
        DownloadResult pauseResult = null;
        for (DownloadResult dr : results) {
            DownloadStatus status = dr.status;
            if (status == DownloadStatus.COMPLETE) {
                resultCodeTotal += RESULT_COMPLETED;
            } else if (status == DownloadStatus.PAUSE) {
                pauseResult = dr;
                resultCodeTotal += RESULT_PAUSE;
            } else if (status == DownloadStatus.FAILED) {
                res = dr;
                resultCodeTotal += RESULT_FAILED;
            } else {
                resultCodeTotal += RESULT_UNKNOWN;
            }
        }
        // A total of 1000 or more ends as a failure with -400001.
        if (resultCodeTotal / RESULT_UNKNOWN >= 1) {
            res = new DownloadResult(DownloadStatus.FAILED, new DownloadError(-400001, "Unknown Worker Result"));
        } else if (resultCodeTotal / RESULT_FAILED < 1) {
            // no failed result
            if (resultCodeTotal == results.size() * RESULT_COMPLETED) {
                // Every worker completed, so any of the results stands for the whole task, and the
                // last one is used.
                res = results.get(results.size() - 1);
            } else {
                // No failure but not all complete: the last pause result seen is reported.
                res = pauseResult;
            }
        }
        // Reached when failures exist, in which case res is the last failed result. If none was
        // recorded, a failure carrying the sum and the count is built instead.
        if (null == res) {
            res = new DownloadResult(DownloadStatus.FAILED,
                    new DownloadError(-400001, "MC cal value:" + resultCodeTotal + ", size:" + results.size()));
        }
        return res;
    }

    /**
     * Wraps a runner-level error as a failed result so that it goes through the same recovery path
     * as a worker failure.
     */
    private void handleRunnerError(int errCode, final String msg) {
        DownloadLog.error(KLEVINSDK_DOWNLOAD_DTAG, "handleRunnerError with: errCode=[" + errCode + "], msg=[" + msg + "], TASK_ID=[" + taskId + "]");
        DownloadError error = new DownloadError(errCode, msg);
        DownloadResult result = new DownloadResult(DownloadStatus.FAILED, error);
        handleFailure(result);
    }

    /**
     * Routes the worker's detect, progress and result callbacks back to this runner.
     */
    private void bindWorker(SliceWorker worker) {
        worker.setDetectListener(this);
        worker.setProgressListener(this);
        worker.setResultListener(this);
    }

    /**
     * Picks recovery by error code: -100300 and -100400 try HTTP DNS, -300000 (file writer) gets
     * no recovery, and any other code tries the alternate URL. When a switch succeeds, new workers
     * are already running and no failure is reported. A null result or error skips recovery.
     */
    private void handleFailure(DownloadResult result) {
        boolean switched = false;
        if (null != result && null != result.error) {
            final int errCode = result.error.code;
            switch (errCode) {
                case -100300:
                case -100400:
                    switched = tryHttpDns();
                    break;
                case -300000:
                    break;
                default:
                    switched = tryRetryUrl();
            }
        }
        if (!switched) {
            // Going back to stage 0 and the original URL lets the next run try HTTP DNS and the
            // alternate URL again.
            if (task.getStage() != 0) {
                resetStage();
            }
            notifyStatus(DownloadStatus.FAILED, result);
            if (task.getDownloadType() == TaskType.APK) {
                ARMLog.e(KLEVINSDK_DOWNLOAD_DTAG, "apkDownloadTask pause by task failed ，errorCode : "+result.error.code+"---errorMsg:"+result.error.message);
                apkHandler.onPause();
            }
        }
    }

    interface WorkerVisitor {
        void visit(SliceWorker worker);
    }

    /**
     * The workers lock is held for the whole loop, so each visitor runs under it. The count is
     * read once inside that lock.
     */
    private void forEachWorker(WorkerVisitor visitor) {
        synchronized (workers) {
            int count = workers.size();
            if (visitor != null && count > 0) {
                for (int i = 0; i < count; i++) {
                    SliceWorker worker = workers.valueAt(i);
                    if (worker != null) {
                        visitor.visit(worker);
                    }
                }
            }
        }
    }

    /**
     * Order matters. First the callback, then the speed meter stops on terminal states, then the
     * run path is recorded on failure or completion, then the task fields are set, and the state
     * listener is told last. START and PROGRESS only reach the task status and the listener.
     */
    private void notifyStatus(DownloadStatus status, DownloadResult result) {
        // Read into a local because destroy() may set the field to null from another thread during
        // the call.
        Callback currentCallback = callback;
        if (currentCallback != null) {
            if (status == DownloadStatus.COMPLETE) {
                currentCallback.onComplete(this, task);
                if (task.getDownloadType() == TaskType.APK) {
                    apkHandler.onComplete();
                }
            } else if (status == DownloadStatus.PAUSE) {
                currentCallback.onPause(this, task, null == result ? null : result.pauseReason);
            } else if (status == DownloadStatus.FAILED) {
                currentCallback.onFailed(this, task, null == result ? null : result.error);
            }
        }
        if (status == DownloadStatus.COMPLETE
                || status == DownloadStatus.PAUSE
                || status == DownloadStatus.FAILED) {
            speedMeter.stop();

            if (status == DownloadStatus.FAILED || status == DownloadStatus.COMPLETE) {
                // The run path ends with the stage the task finished in.
                log.append("stage=[").append(task.getStage()).append("]");
                task.setRunPath(log.toString());
            }
        }
        if (status == DownloadStatus.FAILED) {
            task.setErrorDetail(null != result ? result.error : null);
        }
        task.setStatus(status);
        if (null != result && status == DownloadStatus.PAUSE) {
            task.setPauseReason(result.pauseReason);
        }
        listener.onTaskStatusChanged(status, task);
    }

    /**
     * Creates one ordinary (non-detect) worker per slice, all writing through the shared file
     * writer.
     */
    private void initWorkerList(List<DownloadSlice> sliceList, boolean startNow) {
        DownloadLog.debug(KLEVINSDK_DOWNLOAD_DTAG, "initWorkerList() called with: sliceList=[" + sliceList + "], startNow=[" + startNow + "], TASK_ID=[" + taskId + "]");
        for (DownloadSlice slice : sliceList) {
            SliceWorker worker = new SliceWorkerImpl(task.getRealPath(), task, config,
                    fileWriter, slice, false);
            bindWorker(worker);
            // A worker is registered before it is executed, so when it finishes, onResult finds it
            // in the map and counts it correctly.
            synchronized (workers) {
                workers.put(worker.getId(), worker);
            }
            if (startNow) {
                config.getExecutor().execute(worker);
            }
        }
    }

    /**
     * Builds workers in one of three modes. A detect worker is used when detection is unknown or
     * no slices exist, one worker per slice when ranged resume is supported, and a single
     * whole-file worker when it is not.
     */
    private void initWorkers(boolean startNow) {
        ResumeSupport detectResult = task.getDetectResult();
        lastNetworkType = config.getNetworkMonitor().getNetworkType();
        // Detection restarts from zero bytes. If detection had finished but the slices are gone,
        // its result is reset to NONE and the stored slices are deleted so that nothing stale is
        // resumed.
        if (detectResult == ResumeSupport.NONE || slices.isEmpty()) {
            DownloadLog.debug(KLEVINSDK_DOWNLOAD_DTAG, "init Detect worker TASK_ID=[" + taskId + "]");
            slices.clear();
            task.setDownloadedSize(0);
            if (detectResult != ResumeSupport.NONE) {
                task.setDetectResult(ResumeSupport.NONE);
                downloadCallback.deleteSlices(taskId);
            }
            // worker read detect slice
            SliceWorker worker = new SliceWorkerImpl(task.getRealPath(), task, config,
                    fileWriter, null, true);
            bindWorker(worker);
            synchronized (workers) {
                workers.put(worker.getId(), worker);
            }
            if (startNow) {
                config.getExecutor().execute(worker);
            }
        } else if (detectResult != ResumeSupport.NON_SUPPORT_RESUME) {
            initWorkerList(slices, startNow);
        } else {
            // when not support resume breakpoint, reset the size to 0.
            task.setDownloadedSize(0);
            // The server does not support ranges, so one worker without a slice fetches the whole
            // file again.
            SliceWorker worker = new SliceWorkerImpl(task.getRealPath(), task, config,
                    fileWriter, null, false);
            bindWorker(worker);
            synchronized (workers) {
                workers.put(worker.getId(), worker);
            }
            if (startNow) {
                config.getExecutor().execute(worker);
            }
        }
        // The counter restarts from the task's size, which is 0 after any reset above.
        downloadedBytes.set(task.getDownloadedSize());
    }

    /**
     * True only when the folder is non-empty and the file exists with length above 0. It creates
     * the folder as a side effect, and an empty folder gives false, which discards the saved
     * slices.
     */
    private final boolean checkWriteFile(DownloadTask task) {
        final String fileName = task.getLocalFileName();
        final String folder = task.getFolderPath();
        if (!TextUtils.isEmpty(folder)) {
            File dir = new File(folder);
            dir.mkdirs();
            File file = new File(dir, fileName);
            try {
                return file.exists() && file.length() > 0;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Each worker gets ReleaseWorkersRunnable, and then the map and results are emptied so that
     * old workers no longer count when onResult checks for remaining workers.
     */
    private void releaseWorkers() {
        forEachWorker(new ReleaseWorkersRunnable(this));
        synchronized (workers) {
            workers.clear();
        }
        synchronized (results) {
            results.clear();
        }
    }

    /**
     * The worker is unregistered before it is stopped, so it no longer counts as live in onResult.
     */
    private void removeWorker(SliceWorker worker) {
        synchronized (workers) {
            workers.remove(worker.getId());
        }
        worker.stop();
    }

    /**
     * Opens the writer on folder and local file name. It is called again after a file name is
     * guessed and before each URL switch. With an empty folder it opens nothing, and a
     * FileWriterException is logged and rethrown.
     */
    private void ensureFileWriter() {
        final String fileName = task.getLocalFileName();
        final String folder = task.getFolderPath();
        if (!TextUtils.isEmpty(folder)) {
            File dir = new File(folder);
            dir.mkdirs();
            File file = new File(dir, fileName);
            try {
                fileWriter.open(file);
            } catch (FileWriterException fe) {
                DownloadLog.debug(KLEVINSDK_DOWNLOAD_DTAG, "ERR [ensureFileWriter] taskId=[" + taskId + "]", fe);
                throw fe;
            }
        }
    }

    /**
     * Cost is measured from construction. Speed is only computed when some time has passed, which
     * avoids a division by zero.
     */
    private void updateStats() {
        long elapsedTime = SystemClock.elapsedRealtime() - startTime;
        stats.setCostTime(elapsedTime);
        if (elapsedTime > 0) {
            // Bytes per second: multiplied before the division, so 1500 bytes over 1000 ms give 1500.
            stats.setSpeed(task.getDownloadedSize() * 1000 / elapsedTime);
        }
        stats.build().report();
    }

    /**
     * Exceptions are swallowed, because this runs when the last worker finishes and on destroy,
     * where a close error must not block the status update.
     */
    private void closeFileWriter() {
        try {
            if (fileWriter != null)
                fileWriter.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void clearResults() {
        synchronized (results) {
            results.clear();
        }
    }

    /**
     * Clears the HTTP DNS host and goes back to the original URL.
     */
    private void resetStage() {
        task.setHost("");
        task.setRealPath(task.getUrl());
        task.setStage(0);
        DownloadLog.debug(KLEVINSDK_DOWNLOAD_DTAG, "resetStage TASK_ID=[" + taskId + "]");
    }

    /**
     * Used at most once per stage cycle: stage 1 means HTTP DNS is already in use, and stage 2 that
     * the alternate URL, the last recovery, has been tried. On success it resets progress and
     * slices, because the new IP endpoint must be detected again from scratch.
     */
    private boolean tryHttpDns() {
        DownloadLog.debug(KLEVINSDK_DOWNLOAD_DTAG, "tryUseHttpDNS TASK_ID=[" + taskId + "]");
        // Each check below returns false and leaves the task untouched. The log records how far
        // the attempt got.
        final boolean usingHttpDns = task.getStage() == 1;
        log.append("\n")
                .append("[DO-USE-HTTP-DNS] usingHttpDns:[").append(usingHttpDns).append("]")
                .append(",before_stage:[").append(task.getStage()).append("]");
        if (usingHttpDns || task.getStage() == 2) {
            return false;
        }
        final String rUrl = task.getRealPath();
        log.append(",rUrl:[").append(rUrl).append("]");
        if (TextUtils.isEmpty(rUrl)) {
            return false;
        }
        final String host = Utils.getHost(rUrl);
        log.append(",host:[").append(host).append("]");
        if (TextUtils.isEmpty(host)) {
            return false;
        }
        HttpDnsResolver httpDnsResolver = config.getHttpDnsResolver();
        if (httpDnsResolver == null) {
            return false;
        }
        final String ip = httpDnsResolver.resolve(host);
        log.append(",dns_query:[").append(ip).append("]");
        if (TextUtils.isEmpty(ip)) {
            return false;
        }
        // The URL keeps its path but uses the resolved IP in place of the host name.
        final String finalUrl = Utils.replaceHost(rUrl, ip);
        log.append(",newUrl:[").append(finalUrl).append("]");
        if (TextUtils.isEmpty(finalUrl)) {
            return false;
        }
        // The writer is reopened before the task is changed, so a file error leaves the current
        // stage in place.
        try {
            ensureFileWriter();
        } catch (FileWriterException fe) {
            log.append("-ex[").append(fe.getMessage()).append("]");
            return false;
        }
        // After the switch, stored slices and progress are dropped, and the NONE detect result
        // makes initWorkers build a fresh detect worker.
        task.setHost(host);
        task.setRealPath(finalUrl);
        task.setStage(1);
        downloadCallback.deleteSlices(taskId);
        task.setDownloadedSize(0);
        task.setDetectResult(ResumeSupport.NONE);
        DownloadLog.debug(KLEVINSDK_DOWNLOAD_DTAG, "[HTTP_DNS] TASK_ID=[" + taskId + "]"
                + ", host=[" + host + "]"
                + ", ip=[" + ip + "]"
                + ", finalUrl=[" + finalUrl + "]");
        log.append(",after_stage:[").append(task.getStage()).append("]");
        log.append("\n");
        // New workers start at once, because the caller's failure path skips reporting when this
        // returns true.
        initWorkers(true);
        return true;
    }

    /**
     * Tries the alternate URL from the task's extra info, but only before any bytes are
     * downloaded, outside stage 2, and when it differs from both the current and the original URL.
     * Stage 2 then blocks both recoveries until resetStage.
     */
    private boolean tryRetryUrl() {
        log.append("\n[DO-URL-RETRY] before_stage=[").append(task.getStage()).append("]")
                .append(", size=[").append(task.getDownloadedSize()).append("]");
        if (task.getStage() == 2) {
            return false;
        }
        String url = task.getExtraInfo();
        if (TextUtils.isEmpty(url) || task.getDownloadedSize() != 0) {
            log.append("-failed\n");
            return false;
        }
        log.append("-url[").append(url).append("]");
        if (TextUtils.isEmpty(url) || url.equals(task.getRealPath()) || url.equals(task.getUrl())) {
            log.append("-failed\n");
            return false;
        }
        log.append("-retry_check");
        try {
            ensureFileWriter();
        } catch (FileWriterException fe) {
            log.append("-ex[").append(fe.getMessage()).append("]");
            return false;
        }
        // Slices are deleted and detection reset, so the new URL is detected again from zero
        // bytes.
        task.setRealPath(url);
        downloadCallback.deleteSlices(taskId);
        task.setDetectResult(ResumeSupport.NONE);
        task.setStage(2);
        DownloadLog.debug(KLEVINSDK_DOWNLOAD_DTAG, "[RETRY_URL] TASK_ID=[" + taskId + "]" + ", url=[" + url + "]");
        log.append("-ok\n");
        initWorkers(true);
        return true;
    }

    @Override
    public DownloadTask getTask() {
        return task;
    }

    /**
     * Called by the detect worker with the response headers. It returns the first slice for that
     * worker to download itself, or null when no slice applies.
     */
    @Override
    public DownloadSlice onDetectResult(SliceWorker worker, HttpRequest.HttpResponse response, String downloadUrl) {
        DownloadLog.debug(KLEVINSDK_DOWNLOAD_DTAG, "onDownloadDetectResult() called with: worker=[" + worker.getId() + "], TASK_ID=[" + taskId + "]" + ", downloadUrl=[" + downloadUrl + "]");
        if (null != response) {
            // A gzip or deflate body makes Content-Length differ from the bytes written, so the
            // size is treated as unknown (-1).
            long retSize = Utils.parseLong(response.getHeader("Content-Length"));
            final String contentEncoding = response.getHeader("Content-Encoding");
            if (!TextUtils.isEmpty(contentEncoding)) {
                final String lowerEncoding = contentEncoding.toLowerCase();
                if (lowerEncoding.contains("gzip") || lowerEncoding.contains("deflate")) {
                    retSize = -1L;
                }
            }
            // Size check: if an expected size is known and the server reports another, the
            // download fails with -400004. For example, an expected 1000 and a header of 900 fail,
            // and the default branch of handleFailure may then try the alternate URL.
            final long antiSize = task.getFileSize();
            DownloadLog.debug(KLEVINSDK_DOWNLOAD_DTAG, "onDownloadDetectResult CHECK_ANTI_HIJACK with: worker=[" + worker.getId() + "], TASK_ID=[" + taskId + "]" + ", downloadUrl=[" + downloadUrl + "]" + ", retSize=[" + retSize + "], antiSize=[" + antiSize + "]");
            // ############ ANTI_HIJACK ############
            if (retSize != -1L
                    && antiSize > 0
                    && antiSize != retSize) {
                removeWorker(worker);
                handleRunnerError(-400004, "ANTI_HIJACK need=[" + antiSize + "],act=[" + retSize + "]");
                return null;
            }
            // guess-fileName
            if (TextUtils.isEmpty(task.getFileName())) {
                final String fileName = Utils.sanitizeFileName(
                        Utils.guessFileName(
                                downloadUrl,
                                response.getHeader("Content-Disposition"),
                                Utils.parseContentType(response.getHeader("Content-Type"))));
                task.setFileName(fileName);
                try {
                    ensureFileWriter();
                } catch (Exception e) {
                    removeWorker(worker);
                    handleRunnerError(-300000, e.getMessage());
                    return null;
                }
            }
            String eTag = response.getHeader("ETag");
            if (!TextUtils.isEmpty(eTag)) {
                task.setETag(eTag);
            }
            // Unknown size means no ranges, so no slices are created.
            if (retSize == -1L) {
                task.setDetectResult(ResumeSupport.NON_SUPPORT_RESUME);
                return null;
            }
            task.setRemoteFileSize(retSize);
            task.setDetectResult(ResumeSupport.SUPPORT_RESUME);
            // Slices cover bytes 0 to retSize. An empty list returns null.
            List<DownloadSlice> fileSliceList = downloadCallback.createSlices(taskId, 0, retSize);
            if (fileSliceList.size() < 1) {
                return null;
            }
            // The URL that detection used becomes the task's real path.
            if (!TextUtils.isEmpty(downloadUrl)) {
                task.setRealPath(downloadUrl);
            }
            // Every slice is kept and saved, and the first is handed back to the detecting worker.
            // For example, three slices give the detect worker slice 0 and start two new workers.
            slices.addAll(fileSliceList);
            downloadCallback.saveSlices(taskId, fileSliceList); // save slice
            DownloadSlice slice = fileSliceList.remove(0);
            if (!fileSliceList.isEmpty()) {
                // worker read else slice
                initWorkerList(fileSliceList, true);
            }
            return slice;
        }
        return null;

    }

    @Override
    public synchronized void onProgress(int taskId, long increment) {
        long size = downloadedBytes.addAndGet(increment);
        task.setDownloadedSize(size);
        speedMeter.add(increment);
        long now = SystemClock.elapsedRealtime();
        if ((now - lastProgressTime) > 3 * 100) {
            notifyStatus(DownloadStatus.PROGRESS, null);
            task.setSizeLimit(speedMeter.getSpeed());
            lastProgressTime = now;
        }
        if(task.getDownloadType() == TaskType.APK){
            apkHandler.onProgress(size, task.getRemoteFileSize());
        }
    }

    @Override
    public synchronized void onResult(int workerId, DownloadResult result) {
        DownloadLog.debug(KLEVINSDK_DOWNLOAD_DTAG, "onDownloadResult() called with: "
                + "TASK_ID=[" + taskId + "]"
                + ", WORKER_ID=[" + workerId + "]"
                + ", result=[" + result +"]"
                + ", size=[" + downloadedBytes.get() + "]");
        if (null != result) {
            synchronized (results) {
                results.add(result);
            }
        }
        synchronized (workers) {
            SliceWorker worker = workers.get(workerId);
            if (null != worker) {
                worker.stop();
                log.append("[").append(worker.getRunInfo()).append("]").append("\n");
                workers.remove(workerId);
                stats.addWorkerStats(worker.getStats());
            }

            // Other workers are still running, so the merge waits for them.
            if (workers.size() != 0) {
                return;
            }
        }
        // The writer is closed before the rename so the file is complete on disk.
        closeFileWriter();
        List<DownloadResult> resultList = null;
        synchronized (results) {
            resultList = new ArrayList<>(results);
        }
        DownloadResult finalResult = selectResult(resultList);
        final DownloadStatus status = finalResult.status;
        // Completion needs the temp file renamed to the full path. If the rename throws but the
        // target already exists as a file whose length equals the downloaded size, that counts as
        // success.
        if (status == DownloadStatus.COMPLETE) {
            DownloadError error = new DownloadError(-300001, "default");
            boolean renameSucc = false;
            try {
                renameSucc = fileWriter.renameTo(task.getFullPath());
            } catch (FileWriterException fe) {
                File file = new File(task.getFullPath());
                if (file.exists() && file.isFile() && file.length() == task.getDownloadedSize()) {
                    renameSucc = true;
                } else {
                    DownloadLog.debug(KLEVINSDK_DOWNLOAD_DTAG, "Err rename error:", fe);
                    error = new DownloadError(fe.getErrorCode(), fe.getMessage());
                }
            }
            if (renameSucc) {
                task.setDoneTime(System.currentTimeMillis());
                notifyStatus(DownloadStatus.COMPLETE, null);
                updateStats();
            } else {
                notifyStatus(DownloadStatus.FAILED, new DownloadResult(DownloadStatus.FAILED, error));
            }
        } else if (status == DownloadStatus.PAUSE) {
            notifyStatus(DownloadStatus.PAUSE, finalResult);
            if (task.getDownloadType() == TaskType.APK) {
                ARMLog.e(KLEVINSDK_DOWNLOAD_DTAG, "apkDownloadTask pause by status pasue");
                apkHandler.onPause();
            }

        } else if (status == DownloadStatus.FAILED) {
            // A failure while offline, or after the network type changed since the workers were
            // built, is reported as a NO_NETWORK pause instead of starting recovery.
            NetworkType type = config.getNetworkMonitor().getNetworkType();
            if (type == NetworkType.NO_NETWORK || lastNetworkType != type) {

                notifyStatus(DownloadStatus.PAUSE, new DownloadResult(DownloadStatus.PAUSE, PauseReason.NO_NETWORK));
                if (task.getDownloadType() == TaskType.APK) {
                    ARMLog.e(KLEVINSDK_DOWNLOAD_DTAG, "apkDownloadTask pause by no network or networkType changed");
                    apkHandler.onPause();
                }

            } else {
                handleFailure(finalResult);
            }
        }

        // Results are cleared so the next start is not mixed with this run's outcomes.
        clearResults();
    }

    @Override
    public synchronized void saveSlice(final int workerId, final DownloadSlice slice) {
        downloadCallback.updateSlice(taskId, slice);
    }

    @Override
    public void setCallback(Callback c) {
        this.callback = c;
    }

    @Override
    public synchronized void onWorkerError(SliceWorker worker, DownloadError error) {
        DownloadLog.error(KLEVINSDK_DOWNLOAD_DTAG, "[SLICE_ERROR] " + error + " TASK_ID=[" + taskId + "], WORKER_ID=[" + worker.getId() + "]");
        synchronized (workers) {
            if (workers.indexOfKey(worker.getId()) == -1) {
                DownloadLog.error(KLEVINSDK_DOWNLOAD_DTAG, "[SLICE_ERROR_IGNORE] " + error + " TASK_ID=[" + taskId + "], WORKER_ID=[" + worker.getId() + "]");
                return;
            }
        }
        releaseWorkers();
        clearResults();
        downloadCallback.deleteSlices(taskId);
        task.setDetectResult(ResumeSupport.NON_SUPPORT_RESUME);
        initWorkers(true);
    }

    @Override
    public void pause(final PauseReason pauseReason) {
        DownloadLog.debug(KLEVINSDK_DOWNLOAD_DTAG, "pause() called TASK_ID=[" + taskId + "], pauseReason=[" + pauseReason + "]");
        forEachWorker(new PauseRunnable(this, pauseReason));
    }

    @Override
    public void destroy() {
        DownloadLog.debug(KLEVINSDK_DOWNLOAD_DTAG, "destroy() called TASK_ID=[" + taskId + "]");
        callback = null;
        forEachWorker(new DestroyRunnable(this));
        closeFileWriter();
    }

    @Override
    public void start() {
        DownloadLog.debug(KLEVINSDK_DOWNLOAD_DTAG, "start() called TASK_ID=[" + taskId + "]");
        task.setPauseReason(PauseReason.NONE);
        notifyStatus(DownloadStatus.START, null);
        TaskExecutor executor = config.getExecutor();
        if (executor != null) {
            forEachWorker(new StartWorkerRunnable(this, executor));
        }
        if (task.getDownloadType() == TaskType.APK) {
            apkHandler.onStart();
        }
    }
}
