/*
 * Loads one interstitial ad from the Kuaishou ad SDK and shows it as soon as it arrives.
 * requestInterstitialAd stores the activity, clears any ad held from before and asks the SDK load
 * manager for an ad. The load callback keeps the first ad of the list and passes a sound-on play
 * config to showInterstitialAd. showInterstitialAd attaches an interaction listener that only
 * logs, then shows the ad on the stored activity. Errors and empty results are only logged, and
 * nothing is reported back to the caller.
 */
package com.nornenix.coolcarman.adapter.kuaishou.interstitial;

import android.app.Activity;
import android.util.Log;

import com.kwad.sdk.api.KsAdSDK;
import com.kwad.sdk.api.KsInterstitialAd;
import com.kwad.sdk.api.KsLoadManager;
import com.kwad.sdk.api.KsScene;
import com.kwad.sdk.api.KsVideoPlayConfig;

import java.util.List;

public class KSInterstitialAdAdapter {
    private static final String TAG = "TestInterstitialAd";
    /**
     * Set only in the load callback and cleared on each new request, so an ad from an earlier load
     * is not shown again.
     */
    private KsInterstitialAd mKsInterstitialAd;
    /**
     * Activity the ad is shown on; showInterstitialAd reads it, so requestInterstitialAd must run
     * first.
     */
    private Activity mContext;

    public void requestInterstitialAd(Activity ctx) {
        mContext = ctx;
        mKsInterstitialAd = null;
        // Long.parseLong throws NumberFormatException if this id string is ever not a plain
        // number.
        KsScene scene = new KsScene.Builder(Long.parseLong("6102000005"))
                .build();
        KsAdSDK.getLoadManager().loadInterstitialAd(scene, new KsLoadManager.InterstitialAdListener() {
            @Override
            public void onError(int code, String msg) {
                Log.d(TAG,"插屏广告请求失败"+ code + msg);
            }

            @Override
            public void onRequestResult(int adNumber) {
                Log.d(TAG, "插屏广告请求填充个数 " + adNumber);
            }

            @Override
            public void onInterstitialAdLoad(List<KsInterstitialAd> interstitialAdList) {
                // A null or empty list leaves mKsInterstitialAd null, so nothing is shown and
                // nothing is logged for that case.
                if (interstitialAdList != null && interstitialAdList.size() > 0) {
                    // Only the first ad is used; any further ads in the list are dropped.
                    mKsInterstitialAd = interstitialAdList.get(0);
                    KsVideoPlayConfig config = new KsVideoPlayConfig.Builder().videoSoundEnable(true).build(); //设置视频是否有声音
                    showInterstitialAd(config);
                }
            }
        });
    }

    private void showInterstitialAd(final KsVideoPlayConfig config) {
        if (mKsInterstitialAd != null) {
            // The listener is attached before the show call so events from the start of display
            // reach it.
            mKsInterstitialAd.setAdInteractionListener(new KsInterstitialAd.AdInteractionListener() {

                @Override
                public void onAdClicked() {
                    Log.d(TAG, "插屏广告点击");
                }

                @Override
                public void onAdShow() {
                    Log.d(TAG, "插屏广告曝光");
                }

                @Override
                public void onAdClosed() {
                    Log.d(TAG, "用户点击插屏关闭按钮");
                }

                @Override
                public void onPageDismiss() {
                    Log.i(TAG, "插屏广告关闭");
                    Log.d(TAG, "插屏广告关闭");
                }

                @Override
                public void onVideoPlayError(int code, int extra) {
                    Log.d(TAG, "插屏广告播放出错");
                }

                @Override
                public void onVideoPlayEnd() {
                    Log.d(TAG, "插屏广告播放完成");
                }

                @Override
                public void onVideoPlayStart() {
                    Log.d(TAG, "插屏广告播放开始");
                }

                @Override
                public void onSkippedAd() {
                    Log.d(TAG, "插屏广告播放跳过");
                }
            });
            // Shows on the activity passed to the latest requestInterstitialAd.
            mKsInterstitialAd.showInterstitialAd(mContext, config);
        } else {
            Log.d(TAG, "暂无可用插屏广告，请等待缓存加载或者重新刷新");
        }

    }
}
