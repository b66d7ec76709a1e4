/*
 * Download priorities; NORMAL, the only value, is DownloadInfo's default.
 */
package com.tencent.klevin.download;

public enum DownloadPriority {
    NORMAL
}
