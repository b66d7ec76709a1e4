package com.tencent.klevin.download.runner;

import android.util.SparseArray;

import com.tencent.klevin.download.DownloadError;
import com.tencent.klevin.download.PauseReason;
import com.tencent.klevin.download.config.DownloadConfig;
import com.tencent.klevin.download.slice.DownloadSlice;

import java.util.List;

/**
 * Makes a runner for each task it is asked to run, at most one per task at a time, and starts and
 * pauses them through the executor holders.
 */
class TaskDispatcher implements DownloadController.Callback {
    private final DownloadConfig config;
    private final TaskStore store;
    /**
     * One controller per task id while its task runs. Every access synchronizes on this array,
     * since start, pause and the callbacks may come from different threads.
     */
    private final SparseArray<DownloadController> controllers = new SparseArray<>();
    private final DownloadExecutorHolder starter;
    private final DownloadExecutorHolder pauser;

    TaskDispatcher(DownloadConfig config, TaskStore store) {
        this.config = config;
        this.store = store;
        // Both holders share the config's executor. The pauser is given PauseReason.BY_USER and
        // the starter no reason.
        starter = new DownloadExecutorHolder(config.getExecutor(), null);
        pauser = new DownloadExecutorHolder(config.getExecutor(), PauseReason.BY_USER);
    }

    /** A null task (the factory refused its info) is not run. */
    void start(DownloadTask task) {
        if (task != null) {
            run(task, null);
        }
    }

    /** From byte 0, the task's earlier state and files dropped. */
    void restart(DownloadTask task) {
        // State, file and saved slices are dropped before the run, so the new runner starts from
        // byte 0 with no old slices.
        task.reset();
        task.deleteFile();
        store.deleteSlices(task.getTaskId());
        run(task, null);
    }

    /** From the saved slices, or from byte 0 when restart is set. */
    void resume(DownloadTask task, boolean restart) {
        if (restart) {
            restart(task);
        } else {
            run(task, store.loadSlices(task.getTaskId()));
        }
    }

    void pause(int taskId) {
        DownloadController controller;
        synchronized (controllers) {
            controller = controllers.get(taskId);
        }
        // A task that is not running has nothing to pause. The holder is called outside the lock.
        if (controller != null) {
            pauser.add(controller);
        }
    }

    private void run(DownloadTask task, List<DownloadSlice> slices) {
        DownloadRunner runner;
        synchronized (controllers) {
            // A task that already has a controller is left alone, and the call does nothing.
            if (controllers.get(task.getTaskId()) != null) {
                return;
            }
            try {
                runner = new DownloadRunner(task, slices, config, store);
            } catch (FileWriterException e) {
                return; // the runner has reported the task as failed
            }
            runner.setCallback(this);
            // Registered under the lock before it starts, so a second start of the same task finds
            // it.
            controllers.put(task.getTaskId(), runner);
        }
        starter.add(runner);
    }

    private void finish(DownloadController controller) {
        int taskId = controller.getTask().getTaskId();
        synchronized (controllers) {
            // Removed only while it is still this controller, so a late callback from an older
            // runner cannot drop a newer one.
            if (controllers.get(taskId) == controller) {
                controllers.remove(taskId);
            }
        }
    }

    @Override
    public void onComplete(DownloadController controller, DownloadTask task) {
        finish(controller);
    }

    @Override
    public void onPause(DownloadController controller, DownloadTask task, PauseReason reason) {
        finish(controller);
    }

    @Override
    public void onFailed(DownloadController controller, DownloadTask task, DownloadError error) {
        finish(controller);
    }
}
