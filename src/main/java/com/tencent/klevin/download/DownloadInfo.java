package com.tencent.klevin.download;

import java.util.List;
import java.util.Map;

/**
 * What a caller asks to download. Only url is required; with no folderPath the file goes to the
 * app's files/klevin_download, with no fileName the name is guessed from the response.
 */
public class DownloadInfo {
    public String url;
    public String fileName;
    public String folderPath;
    public boolean resumable;
    /**
     * NORMAL is the only DownloadPriority, so this default is the only value.
     */
    public DownloadPriority priority = DownloadPriority.NORMAL;
    /** The expected size in bytes; a response of another size fails the task. 0 when unknown. */
    public long fileSize;
    public String contentType;
    public Map<String, String> headers;
    /** Alternate URLs; the first is tried once when the download fails. */
    public List<String> backupUrls;
    public int stage;
    public String referer;
    /**
     * NORMAL unless set; the other value is APK.
     */
    public TaskType downloadType = TaskType.NORMAL;

    /**
     * Leaves out headers, referer and backup URLs, so logging a request prints none of them.
     */
    @Override
    public String toString() {
        return "url=" + url + ", fileName=" + fileName + ", folderPath=" + folderPath
                + ", downloadType=" + downloadType;
    }
}
