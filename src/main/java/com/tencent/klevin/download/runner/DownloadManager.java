package com.tencent.klevin.download.runner;

import android.content.Context;

import com.tencent.klevin.SdkContext;
import com.tencent.klevin.download.DownloadInfo;
import com.tencent.klevin.download.DownloadListener;
import com.tencent.klevin.download.config.DownloadConfig;
import com.tencent.klevin.download.dns.HttpDnsResolver;
import com.tencent.klevin.network.NetworkMonitor;
import com.tencent.klevin.utils.TaskExecutor;

/**
 * The download engine's entry. Tasks are saved, so a task asked for again (same url and file
 * name) resumes, restarts or is handed on instead of starting anew. Listeners are told of every
 * task's status changes on the engine's callback thread.
 */
public class DownloadManager {
    /**
     * volatile so the double-checked lock never hands out a half-built manager.
     */
    private static volatile DownloadManager instance;

    final TaskStore taskStore;
    final TaskDispatcher taskDispatcher;

    public static DownloadManager getInstance() {
        if (instance == null) {
            synchronized (DownloadManager.class) {
                if (instance == null) {
                    instance = new DownloadManager(SdkContext.getInstance().getAppContext());
                }
            }
        }
        return instance;
    }

    DownloadManager(Context context) {
        // Keeps only the application context, so the singleton holds no activity.
        Context appContext = context.getApplicationContext();
        taskStore = new TaskStore(appContext);
        DownloadConfig config = new DownloadConfig(TaskExecutor.getInstance(),
                new NetworkMonitor(appContext), CallbackDispatcher.getInstance(), new HttpDnsResolver());
        taskDispatcher = new TaskDispatcher(config, taskStore);
    }

    /**
     * Starts, resumes or restarts the download off the main thread. Requests look up and create
     * their task one at a time, so requests for one url and file name share one task.
     */
    public void startDownload(DownloadInfo info) {
        final Runnable start = new StartDownloadRunnable(this, info);
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // The lock is the manager itself. Starts therefore run one after another on the
                // executor, and a slow one delays every later start.
                synchronized (DownloadManager.this) {
                    start.run();
                }
            }
        });
    }

    /** Pauses the running task (DownloadTaskInfo.taskId); it then reports PAUSE. */
    public void pauseDownload(int taskId) {
        taskDispatcher.pause(taskId);
    }

    public void addListener(DownloadListener listener) {
        // Listeners live in the process-wide CallbackDispatcher.
        CallbackDispatcher.getInstance().addListener(listener);
    }

    public void removeListener(DownloadListener listener) {
        CallbackDispatcher.getInstance().removeListener(listener);
    }
}
