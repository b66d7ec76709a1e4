/*
 * Kinds of download task; NORMAL is DownloadInfo's default.
 */
package com.tencent.klevin.download;

public enum TaskType {
    NORMAL, APK
}
