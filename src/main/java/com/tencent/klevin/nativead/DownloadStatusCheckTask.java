package com.tencent.klevin.nativead;

import com.tencent.klevin.SdkContext;
import com.tencent.klevin.download.DownloadStatus;
import com.tencent.klevin.protocol.sspservice.nano.Sspservice;
import com.tencent.klevin.utils.PackageUtils;
import com.tencent.klevin.utils.UiHandler;

/**
 * Run off the main thread when a download listener is set: an ad whose app is already installed is
 * marked INSTALLED, so a click opens the app, and the listener is told.
 */
class DownloadStatusCheckTask implements Runnable {
    final BaseNativeAd owner;

    DownloadStatusCheckTask(BaseNativeAd owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        Sspservice.Adm adm = owner.adBean.getAdm();
        // No Adm means no package to look for, and the status is left as it was.
        if (adm == null || !PackageUtils.isInstalled(SdkContext.getInstance().getAppContext(), adm.packageName)) {
            return;
        }
        // Set before the post, so a click in between already sees INSTALLED.
        owner.downloadStatus = DownloadStatus.INSTALLED;
        UiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // notifyListener ignores the progress for INSTALLED; the listener is read when
                // this runs.
                AdDownloadStateListener.notifyListener(owner.downloadListener, DownloadStatus.INSTALLED, 100);
            }
        }, 0);
    }
}
