package com.tencent.klevin.download.runner;

/**
 * A listener of one task; no task has one (DownloadTask.getListener returns null).
 */
public interface TaskListener {
}
