package com.tencent.klevin.download;

/**
 * A DownloadListener that ApkDownloadManager tells of APK downloads only.
 */
public interface DownloadStateListener extends DownloadListener {
}
