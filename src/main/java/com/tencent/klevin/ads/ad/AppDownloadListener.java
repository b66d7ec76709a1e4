package com.tencent.klevin.ads.ad;

/**
 * Told, on the main thread, how the download of the ad's app goes.
 */
public interface AppDownloadListener {
    /**
     * Called on the main thread, so implementations may touch views directly.
     */
    void onDownloadStart();

    void onProgressUpdate(int progress);

    void onDownloadPaused();

    void onDownloadFailed();

    void onDownloadFinished();

    void onInstalled();
}
