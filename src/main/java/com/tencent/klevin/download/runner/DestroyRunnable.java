package com.tencent.klevin.download.runner;

/**
 * Stops a worker of the runner without any further callback from it, as ReleaseWorkersRunnable
 * does.
 */
class DestroyRunnable extends ReleaseWorkersRunnable {

    /**
     * Behaves exactly like ReleaseWorkersRunnable; only the type differs.
     */
    DestroyRunnable(DownloadRunner runner) {
        super(runner);
    }
}
