// Stand-in for the outside ad SDK's reward video ad: shown once, it plays no video but reports to
// its listener on the main thread in the order a real one plays (start, end, reward, dismissal),
// one step a message; after that it is no longer enabled.
package com.kwad.sdk.api;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class KsRewardVideoAd {

    public interface RewardAdInteractionListener {
        void onAdClicked();

        void onPageDismiss();

        void onVideoPlayError(int code, int extra);

        void onVideoPlayEnd();

        void onVideoPlayStart();

        void onRewardVerify();
    }

    private RewardAdInteractionListener listener;
    private boolean shown;

    KsRewardVideoAd() {
    }

    public boolean isAdEnable() {
        return !shown;
    }

    public void setRewardAdInteractionListener(RewardAdInteractionListener listener) {
        this.listener = listener;
    }

    public void showRewardVideoAd(Activity activity, KsVideoPlayConfig config) {
        shown = true;
        Log.i("KsAdSDK", "show reward video ad on " + activity.getClass().getSimpleName()
                + ", landscape=" + (config != null && config.showLandscape));
        final RewardAdInteractionListener l = listener;
        if (l == null) {
            return;
        }
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                l.onVideoPlayStart();
            }
        });
        handler.post(new Runnable() {
            @Override
            public void run() {
                l.onVideoPlayEnd();
            }
        });
        handler.post(new Runnable() {
            @Override
            public void run() {
                l.onRewardVerify();
            }
        });
        handler.post(new Runnable() {
            @Override
            public void run() {
                l.onPageDismiss();
            }
        });
    }
}
