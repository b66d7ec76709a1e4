/*
 * Hears status events and acts only on the download whose url is the ad's download url: the status
 * is stored on the owning ad and then replayed as the matching AppDownloadListener callback.
 * DownloadStatusCheckTask also calls notifyListener to report INSTALLED.
 */
package com.tencent.klevin.nativead;

import com.tencent.klevin.ads.ad.AppDownloadListener;
import com.tencent.klevin.download.DownloadStateListener;
import com.tencent.klevin.download.DownloadStatus;
import com.tencent.klevin.download.DownloadTaskInfo;
import com.tencent.klevin.utils.UiHandler;

/**
 * Follows the download of the ad's app: keeps the ad's download status and tells the caller's
 * AppDownloadListener on the main thread.
 */
class AdDownloadStateListener implements DownloadStateListener {
    final BaseNativeAd owner;

    AdDownloadStateListener(BaseNativeAd owner) {
        this.owner = owner;
    }

    @Override
    public void onStatusChanged(final DownloadStatus status, final DownloadTaskInfo info) {
        String url = owner.adBean.getDownload_url();
        // Events for any other url, or with no info or no ad url, leave the ad untouched.
        if (info == null || url == null || !url.equals(info.url)) {
            return;
        }
        // Stored on the calling thread before posting, so the ad's status is current before the
        // listener hears of it.
        owner.downloadStatus = status;
        UiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // owner.downloadListener is read when the post runs, so a listener set or cleared
                // in between is the one told.
                notifyListener(owner.downloadListener, status, info.progress);
            }
        }, 0);
    }

    static void notifyListener(AppDownloadListener listener, DownloadStatus status, int progress) {
        if (listener == null) {
            return;
        }
        // Any other status reaches default and is ignored.
        switch (status) {
            case START:
                listener.onDownloadStart();
                break;
            case PROGRESS:
                listener.onProgressUpdate(progress);
                break;
            case PAUSE:
                listener.onDownloadPaused();
                break;
            case FAILED:
                listener.onDownloadFailed();
                break;
            case COMPLETE:
                listener.onDownloadFinished();
                break;
            case INSTALLED:
                listener.onInstalled();
                break;
            default:
                break;
        }
    }
}
