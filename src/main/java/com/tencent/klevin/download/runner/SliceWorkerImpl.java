/*
 * Runs one HTTP fetch on an executor thread. run times download, turns any thrown failure into a
 * FAILED result, and reports once to the ResultListener. The result and progress listeners, and
 * the detect listener for a detect worker, must be set before run. stop and pause may be called
 * from another thread: they raise volatile flags that are checked between requests and reads, and
 * they cancel the request in flight.
 */
package com.tencent.klevin.download.runner;

import android.os.SystemClock;
import android.text.TextUtils;

import com.tencent.klevin.download.DownloadError;
import com.tencent.klevin.download.DownloadStatus;
import com.tencent.klevin.download.PauseReason;
import com.tencent.klevin.download.config.DownloadConfig;
import com.tencent.klevin.download.io.FileWriter;
import com.tencent.klevin.download.slice.DownloadSlice;
import com.tencent.klevin.network.HttpRequest;
import com.tencent.klevin.util.DownloadLog;
import com.tencent.klevin.util.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.net.UnknownHostException;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The HTTP worker. A detect worker asks for the whole file, hands its first response to the
 * DetectListener and goes on with the slice it gets back (or with the whole body); a slice worker
 * asks for its slice's remaining bytes with Range and needs a 206 answer; a worker with neither
 * fetches the whole body from byte 0. Error codes: -100300 unknown host, -100400 no connection,
 * -100200 an HTTP error or bad redirect, -100201 a Range not honoured, -100100 a broken body, and
 * the file writer's own codes.
 */
class SliceWorkerImpl implements SliceWorker {
    private static final String TAG = "KLEVINSDK_DOWNLOAD::SliceWorker";
    /**
     * Shared by all workers, so each id is unique in the process; the first id is 1.
     */
    private static final AtomicInteger NEXT_ID = new AtomicInteger();
    private static final int MAX_REDIRECTS = 5;

    private final int id = NEXT_ID.incrementAndGet();
    private final String url;
    private final DownloadTask task;
    private final FileWriter fileWriter;
    private final boolean detect;
    /**
     * Not final: a detect worker replaces it with what onDetectResult returns, and download
     * advances its position in place.
     */
    private DownloadSlice slice;
    private DetectListener detectListener;
    private ProgressListener progressListener;
    private ResultListener resultListener;
    private volatile boolean stopped;
    private volatile PauseReason pauseReason;
    private volatile HttpRequest request;
    private long bytes;
    private long costTime;
    /**
     * The last reported result, shown by getRunInfo; it stays null until run reports.
     */
    private DownloadResult result;

    SliceWorkerImpl(String url, DownloadTask task, DownloadConfig config, FileWriter fileWriter,
                    DownloadSlice slice, boolean detect) {
        this.url = url;
        this.task = task;
        this.fileWriter = fileWriter;
        this.slice = slice;
        this.detect = detect;
    }

    @Override
    public void run() {
        long start = SystemClock.elapsedRealtime();
        DownloadResult res;
        try {
            // download returns null only when stopped or paused, and both cases are handled below
            // before the result is used.
            res = download();
        } catch (FileWriterException e) {
            // FileWriterException extends RuntimeException, so this catch must stay ahead of the
            // generic one to keep the writer's own code.
            res = failed(e.getErrorCode(), e.getMessage());
        } catch (IOException e) {
            res = failed(-100100, String.valueOf(e));
        } catch (RuntimeException e) {
            // HttpRequest.execute wraps a failure to connect or send
            Throwable cause = e.getCause() != null ? e.getCause() : e;
            // A wrapped UnknownHostException gives -100300, any other wrapped IOException gives
            // -100400, and anything else gives -100100.
            res = failed(cause instanceof UnknownHostException ? -100300
                    : cause instanceof IOException ? -100400 : -100100, String.valueOf(cause));
        }
        costTime = SystemClock.elapsedRealtime() - start;
        // stop promises no further callback, so even a finished result is dropped here.
        if (stopped) {
            return;
        }
        // A pause overrides whatever download returned, even COMPLETE or FAILED.
        result = pauseReason != null ? new DownloadResult(DownloadStatus.PAUSE, pauseReason) : res;
        DownloadLog.debug(TAG, "WORKER_ID=[" + id + "] TASK_ID=[" + task.getTaskId() + "] " + result);
        resultListener.onResult(id, result);
    }

    private DownloadResult download() throws IOException {
        // A slice that is already done completes at once, without any request.
        if (slice != null && slice.isDone()) {
            return new DownloadResult(DownloadStatus.COMPLETE, (DownloadError) null);
        }
        String current = url;
        HttpRequest.HttpResponse response;
        for (int redirects = 0; ; redirects++) {
            if (stopped || pauseReason != null) {
                return null;
            }
            HttpRequest req = HttpRequest.create();
            req.setUrl(current);
            req.setReferer(task.getReferer());
            req.setCookie(task.getCookie());
            Map<String, String> headers = task.getHeaders();
            if (headers != null) {
                for (Map.Entry<String, String> e : headers.entrySet()) {
                    req.addHeader(e.getKey(), e.getValue());
                }
            }
            if (task.getStage() == 1) {
                // HTTP DNS: the URL holds an address, the server still wants the host's name
                req.addHeader("Host", task.getConnectHost());
            }
            if (slice != null) {
                // Both ends are inclusive: position 1000 and end 1999 ask for 1000 bytes. Because
                // position advances as bytes are saved, a rerun asks only for what is left.
                req.addHeader("Range", "bytes=" + slice.position + "-" + slice.end);
            }
            // Published before execute, so cancel on another thread can abort this request.
            request = req;
            response = req.execute();
            if (!Utils.isRedirectCode(response.getStatusCode())) {
                break;
            }
            response.getBodyStream().close();
            current = response.getRedirectUrl();
            // Fails on a redirect without a target, or on the sixth consecutive redirect
            // (redirects is 5 at that point).
            if (TextUtils.isEmpty(current) || redirects >= MAX_REDIRECTS) {
                return failed(-100200, "bad redirect to " + current);
            }
        }
        InputStream in = response.getBodyStream();
        try {
            int code = response.getStatusCode();
            if (code < 200 || code > 299) {
                return failed(-100200, "HTTP " + code + " " + current);
            }
            if (detect) {
                // The listener decides from the first response whether to go on with a slice or
                // with the whole body. stopped is checked again afterwards because that handling
                // can stop this worker.
                slice = detectListener.onDetectResult(this, response, current);
                if (stopped) {
                    return null;
                }
            } else if (slice != null && code != 206) {
                DownloadError error = new DownloadError(-100201, "Range not honoured, HTTP " + code);
                resultListener.onWorkerError(this, error);
                return new DownloadResult(DownloadStatus.FAILED, error);
            }
            long position = slice != null ? slice.position : 0;
            byte[] buffer = new byte[8192];
            while (!stopped && pauseReason == null) {
                // Caps each read at the slice's remaining bytes: with position 1990 and end 1999,
                // at most 10 bytes are read. Once position passes end, max is 0 and the loop ends
                // without reading.
                int max = slice == null ? buffer.length : (int) Math.min(buffer.length, slice.end - position + 1);
                int count = max <= 0 ? -1 : in.read(buffer, 0, max);
                if (count < 0) {
                    break;
                }
                // Written before the slice is saved, so a saved position never runs ahead of the
                // bytes handed to the writer.
                fileWriter.write(position, buffer, count);
                position += count;
                bytes += count;
                // The runner's callbacks, the ones that stop workers among them, hold its monitor:
                // holding it here too, a worker released meanwhile counts no more bytes.
                synchronized (progressListener) {
                    if (stopped) {
                        break;
                    }
                    if (slice != null) {
                        slice.position = position;
                        resultListener.saveSlice(id, slice);
                    }
                    progressListener.onProgress(task.getTaskId(), count);
                }
            }
            if (stopped || pauseReason != null) {
                return null;
            }
            // The body ended before the slice's end byte, so a short body fails with -100100
            // instead of completing.
            if (slice != null && !slice.isDone()) {
                return failed(-100100, "body ended at " + position + " in " + slice);
            }
            return new DownloadResult(DownloadStatus.COMPLETE, (DownloadError) null);
        } finally {
            // Closed on every path, including the failures and early returns above.
            in.close();
        }
    }

    private static DownloadResult failed(int code, String message) {
        return new DownloadResult(DownloadStatus.FAILED, new DownloadError(code, message));
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public void stop() {
        // The flag is set before cancelling, so when the cancelled request makes download return
        // or throw, run already sees it and stays silent.
        stopped = true;
        cancel();
    }

    @Override
    public void pause(PauseReason reason) {
        // The reason is set before cancelling, so run reports PAUSE instead of the failure the
        // cancelled request may cause.
        pauseReason = reason;
        cancel();
    }

    private void cancel() {
        // Read once into a local because request is volatile and may be replaced by a new redirect
        // hop; it is null before the first request.
        HttpRequest req = request;
        if (req != null) {
            req.cancel();
        }
    }

    @Override
    public String getRunInfo() {
        return "WORKER_ID=" + id + (detect ? " detect" : "") + " " + slice + " result=" + result;
    }

    @Override
    public String getStats() {
        return "WORKER_ID=" + id + " bytes=" + bytes + " ms=" + costTime;
    }

    @Override
    public void setDetectListener(DetectListener listener) {
        detectListener = listener;
    }

    @Override
    public void setProgressListener(ProgressListener listener) {
        progressListener = listener;
    }

    @Override
    public void setResultListener(ResultListener listener) {
        resultListener = listener;
    }
}
