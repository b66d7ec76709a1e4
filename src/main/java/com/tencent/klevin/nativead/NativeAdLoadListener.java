/*
 * Relays both outcomes of one media load to the owning ad, logging each with its loadId so the log
 * lines of one load can be matched.
 */
package com.tencent.klevin.nativead;

import com.tencent.klevin.ads.ad.NativeAd;
import com.tencent.klevin.base.log.ARMLog;
import com.tencent.klevin.listener.AdLoadListener;
import com.tencent.klevin.utils.UiHandler;

/**
 * Hands the outcome of loading the ad's video to the ad, on the main thread.
 */
class NativeAdLoadListener implements AdLoadListener<NativeAd> {
    final BaseNativeAd owner;
    final String loadId;

    NativeAdLoadListener(BaseNativeAd owner, String loadId) {
        this.owner = owner;
        this.loadId = loadId;
    }

    @Override
    public void onAdLoaded(NativeAd ad, final String path) {
        ARMLog.i("KLEVINSDK_nativeAd", "ad media loaded, loadId=" + loadId);
        // Zero delay still defers: the ad's handler runs on a later turn of the main loop, even
        // when this callback already runs on the main thread.
        UiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                owner.onAdLoaded(path);
            }
        }, 0);
    }

    @Override
    public void onAdLoadError(final int code, final String message) {
        ARMLog.e("KLEVINSDK_nativeAd", "ad media load failed, loadId=" + loadId);
        UiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                owner.onAdLoadError(code, message);
            }
        }, 0);
    }
}
