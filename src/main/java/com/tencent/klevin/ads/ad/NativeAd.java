/*
 * Abstract contract for a native ad. Implementations supply the creative's content and a ready
 * view of it, and take listeners from the caller. The caller registers the views that should count
 * as clicks or dislikes on its own layout. It can also follow video playback and the app download
 * through listeners set on the ad, and calls destroy once it no longer uses the ad.
 */
package com.tencent.klevin.ads.ad;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;

import java.util.List;

/**
 * A native ad: its creative's texts and images, the view that shows it, and the listeners its
 * caller registers for clicks, exposure, dislikes, the video and the app download.
 */
public abstract class NativeAd {

    /**
     * Callbacks for the views passed to registerAdInteractionViews; each carries the ad it
     * concerns.
     */
    public interface AdInteractionListener {
        void onAdClick(NativeAd ad, View view);

        void onAdShow(NativeAd ad);
    }

    public interface AdDislikeListener {
        void onAdDislike(NativeAd ad, View view);
    }

    /**
     * Playback callbacks; most carry the ad, but onVideoError carries only the raw what and extra
     * codes and onProgressUpdate only position and duration.
     */
    public interface VideoAdListener {
        void onVideoCached(NativeAd ad);

        void onProgressUpdate(long position, long duration);

        void onVideoPaused(NativeAd ad);

        void onVideoLoad(NativeAd ad);

        void onVideoStartPlay(NativeAd ad);

        void onVideoComplete(NativeAd ad);

        void onVideoError(int what, int extra);
    }

    public abstract void destroy();

    public abstract Bitmap getAdLogo();

    public abstract View getAdView();

    public abstract int getAdViewHeight();

    public abstract int getAdViewWidth();

    public abstract String getDescription();

    public abstract String getDownloadButtonLabel();

    public abstract String getIcon();

    /**
     * Images of an image ad's creative; NativeImage notes that video ads have none.
     */
    public abstract List<NativeImage> getImageList();

    public abstract int getMediaMode();

    public abstract String getTitle();

    public abstract boolean isMute();

    public abstract void registerAdDislikeViews(List<View> views, AdDislikeListener listener);

    public abstract void registerAdInteractionViews(Activity activity, View adView, List<View> clickViews,
                                                    AdInteractionListener listener);

    public abstract void setAutoPlayPolicy(int policy);

    public abstract void setDownloadListener(AppDownloadListener listener);

    public abstract void setMute(boolean mute);

    public abstract void setVideoAdListener(VideoAdListener listener);
}
