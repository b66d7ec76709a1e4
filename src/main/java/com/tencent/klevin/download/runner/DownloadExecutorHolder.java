package com.tencent.klevin.download.runner;

import com.tencent.klevin.download.PauseReason;
import com.tencent.klevin.utils.TaskExecutor;

import java.util.ArrayDeque;

/**
 * Queues controllers and runs them one after another on the executor: a holder made without a
 * pause reason starts them (TaskStartRunnable), one made with a reason pauses them
 * (TaskPauseRunnable).
 */
class DownloadExecutorHolder {
    private final TaskExecutor executor;
    private final PauseReason pauseReason;
    private final ArrayDeque<DownloadController> queue = new ArrayDeque<>();
    /**
     * True while one of this holder's runnables is on the executor, so controllers run one at a
     * time.
     */
    private boolean running;

    DownloadExecutorHolder(TaskExecutor executor, PauseReason pauseReason) {
        this.executor = executor;
        this.pauseReason = pauseReason;
    }

    synchronized void add(DownloadController controller) {
        queue.offer(controller);
        // A busy holder leaves the controller queued for a later scheduleNext call.
        if (!running) {
            scheduleNext();
        }
    }

    synchronized void scheduleNext() {
        DownloadController next = queue.poll();
        // An empty queue leaves the holder idle, so the next add schedules again.
        running = next != null;
        if (next != null) {
            executor.execute(pauseReason == null ? new TaskStartRunnable(this, next)
                    : new TaskPauseRunnable(this, next));
        }
    }

    static void runTask(DownloadExecutorHolder holder, DownloadController controller) {
        if (holder.pauseReason == null) {
            controller.start();
        } else {
            controller.pause(holder.pauseReason);
        }
    }
}
