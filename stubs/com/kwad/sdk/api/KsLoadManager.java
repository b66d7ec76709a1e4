// Stand-in for the outside ad SDK's loader: each load answers on the main thread, as the SDK does,
// with onRequestResult and a list of the ads asked for (or onError once after KsAdSDK.failNextLoad).
package com.kwad.sdk.api;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class KsLoadManager {

    public interface InterstitialAdListener {
        void onError(int code, String msg);

        void onRequestResult(int adNumber);

        void onInterstitialAdLoad(List<KsInterstitialAd> interstitialAdList);
    }

    public interface RewardVideoAdListener {
        void onError(int code, String msg);

        void onRequestResult(int adNumber);

        void onRewardVideoAdLoad(List<KsRewardVideoAd> rewardVideoAdList);
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Integer failCode;
    private String failMsg;

    KsLoadManager() {
    }

    synchronized void failNext(int code, String msg) {
        failCode = code;
        failMsg = msg;
    }

    /** Returns the pending error as {code, msg} and clears it, or null when the load succeeds. */
    private synchronized Object[] takeFailure() {
        if (failCode == null) {
            return null;
        }
        Object[] failure = {failCode, failMsg};
        failCode = null;
        failMsg = null;
        return failure;
    }

    public void loadInterstitialAd(final KsScene scene, final InterstitialAdListener listener) {
        final Object[] failure = takeFailure();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (failure != null) {
                    listener.onError((Integer) failure[0], (String) failure[1]);
                    return;
                }
                List<KsInterstitialAd> ads = new ArrayList<>();
                for (int i = 0; i < scene.adNum; i++) {
                    ads.add(new KsInterstitialAd());
                }
                listener.onRequestResult(ads.size());
                listener.onInterstitialAdLoad(ads);
            }
        });
    }

    public void loadRewardVideoAd(final KsScene scene, final RewardVideoAdListener listener) {
        final Object[] failure = takeFailure();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (failure != null) {
                    listener.onError((Integer) failure[0], (String) failure[1]);
                    return;
                }
                List<KsRewardVideoAd> ads = new ArrayList<>();
                for (int i = 0; i < scene.adNum; i++) {
                    ads.add(new KsRewardVideoAd());
                }
                listener.onRequestResult(ads.size());
                listener.onRewardVideoAdLoad(ads);
            }
        });
    }
}
