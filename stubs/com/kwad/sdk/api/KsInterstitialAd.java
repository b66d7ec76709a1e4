// Stand-in for the outside ad SDK's interstitial ad: shown, it plays no video but reports to its
// listener on the main thread in the order a real one plays (show, start, end, dismissal).
package com.kwad.sdk.api;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class KsInterstitialAd {

    public interface AdInteractionListener {
        void onAdClicked();

        void onAdShow();

        void onAdClosed();

        void onPageDismiss();

        void onVideoPlayError(int code, int extra);

        void onVideoPlayEnd();

        void onVideoPlayStart();

        void onSkippedAd();
    }

    private AdInteractionListener listener;

    KsInterstitialAd() {
    }

    public void setAdInteractionListener(AdInteractionListener listener) {
        this.listener = listener;
    }

    public void showInterstitialAd(Activity activity, KsVideoPlayConfig config) {
        Log.i("KsAdSDK", "show interstitial ad on " + activity.getClass().getSimpleName()
                + ", sound=" + (config == null || config.videoSoundEnable));
        final AdInteractionListener l = listener;
        if (l == null) {
            return;
        }
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                l.onAdShow();
                l.onVideoPlayStart();
            }
        });
        handler.post(new Runnable() {
            @Override
            public void run() {
                l.onVideoPlayEnd();
                l.onPageDismiss();
            }
        });
    }
}
