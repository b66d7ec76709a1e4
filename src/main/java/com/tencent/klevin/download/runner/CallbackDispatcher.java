/*
 * Turns download task status changes into DownloadTaskInfo snapshots and delivers them to
 * registered DownloadListeners on one background HandlerThread. onTaskStatusChanged converts the
 * task, wraps the info in a CallbackRunnable and posts it to this thread's handler. When the
 * runnable runs, dispatch writes a throttled log line and calls the listeners in the order they
 * were added. One shared instance is built lazily through the holder class.
 */
package com.tencent.klevin.download.runner;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.util.SparseArray;

import com.tencent.klevin.base.log.ARMLog;
import com.tencent.klevin.download.CallbackListener;
import com.tencent.klevin.download.DownloadListener;
import com.tencent.klevin.download.DownloadStatus;
import com.tencent.klevin.download.DownloadTaskInfo;
import com.tencent.klevin.util.DownloadLog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 异步线程回调
 */
public class CallbackDispatcher extends HandlerThread implements DownloadStateListener {

    private CallbackListener taskListener;
    private final List<DownloadListener> listeners = new ArrayList<>();
    private final CopyOnWriteArrayList<DownloadListener> safeListeners = new CopyOnWriteArrayList<>();
    /**
     * Maps each task id to the last logged progress tenth (progress / 10). An entry is dropped on
     * any other status.
     */
    private final SparseArray<Integer> progressMap = new SparseArray<>();

    private Handler handler;

    private final TaskFactory taskFactory = new DownloadTaskFactory();

    private static final class InstanceHolder {
        private static CallbackDispatcher instance = new CallbackDispatcher();
    }

    /**
     * The thread must be started before getLooper, which waits for the looper to be ready. The
     * handler then runs posted callbacks one at a time, in post order.
     */
    private CallbackDispatcher() {
        super("down_callback", Process.THREAD_PRIORITY_BACKGROUND);
        start();
        handler = new Handler(getLooper());
    }

    /*
     * 供异步线程调用
     */
    void dispatch(DownloadStatus status, DownloadTaskInfo info) {
        // Example: with updates 3, 7, 12, 19 and 25, the 3 logs and stores 0, the 7 gives 0 and is
        // skipped, the 12 logs and stores 1, the 19 is skipped and the 25 logs.
        if (status == DownloadStatus.PROGRESS) {
            int p = info.progress;
            Integer loggedTenth = progressMap.get(info.taskId);
            if (loggedTenth == null) {
                DownloadLog.log("KLEVINSDK_DOWNLOAD::CallDispatcher",
                              "PROGRESS_CHANGE status=[" + status + "], "
                              + "TASK_ID=[" + info.taskId + "], "
                              + "name=[" + info.name + "], "
                              + "progress=[" + p + "]");
                progressMap.put(info.taskId, p / 10);
            } else {
                if (p / 10 > loggedTenth) {
                    DownloadLog.log("KLEVINSDK_DOWNLOAD::CallDispatcher",
                                  "PROGRESS_CHANGE status=[" + status + "], "
                                  + "TASK_ID=[" + info.taskId + "], "
                                  + "name=[" + info.name + "], "
                                  + "progress=[" + p + "]");
                    progressMap.put(info.taskId, p / 10);
                }
            }
        } else {
            DownloadLog.log("KLEVINSDK_DOWNLOAD::CallDispatcher",
                          "STATE_CHANGE status=[" + status + "], "
                          + "TASK_ID=[" + info.taskId + "], "
                          + "name=[" + info.name + "]");
            // With the entry cleared, the next PROGRESS for this task is logged as if it were the
            // first.
            progressMap.remove(info.taskId);
        }
        // Listeners run after this lock is let go, on a copy taken under it, so a listener may
        // wait on a thread that adds, removes or clears listeners.
        synchronized (listeners) {
            safeListeners.clear();
            safeListeners.addAll(listeners);
        }
        notifyListeners(status, info, safeListeners);
    }

    private void notifyListeners(DownloadStatus status, DownloadTaskInfo info,
            List<DownloadListener> listeners) {
        // Iterating a CopyOnWriteArrayList walks a snapshot, so a remove or clear made meanwhile
        // neither throws nor cuts short the current round.
        for (DownloadListener listener : listeners) {
            listener.onStatusChanged(status, info);
        }
    }

    static CallbackDispatcher getInstance() {
        return InstanceHolder.instance;
    }

    @Override
    public void removeListener(DownloadListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
            safeListeners.remove(listener);
        }
    }

    @Override
    public void onTaskStatusChanged(DownloadStatus status, DownloadTask task) {
        if (status != DownloadStatus.PROGRESS) {
            ARMLog.i("DOWNLOAD_TRACKING",
                    task.getFileName() + "--download status change : " + status
                            + "--time:" + System.currentTimeMillis());
        }
        // 封装数据: DownloadTask -> DownloadTaskInfo
        DownloadTaskInfo info = taskFactory.toTaskInfo(task);
        // The info is built here, on the calling thread, from the task's getters at this moment.
        // Only that info travels to the handler thread.
        CallbackRunnable runnable = new CallbackRunnable(this, status, info);
        // When set, taskListener gets the same runnable. It is posted to the handler either way.
        if (taskListener != null) {
            taskListener.onDispatch(runnable);
        }
        handler.post(runnable); // 通知注册的回调
    }

    @Override
    public void addListener(DownloadListener listener) {
        synchronized (listeners) {
            // Null and listeners already present by equals are ignored, so each listener is called
            // at most once per change.
            if ((listener != null) && !listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    @Override
    public void clearListeners() {
        synchronized (listeners) {
            listeners.clear();
            safeListeners.clear();
        }
    }
}
