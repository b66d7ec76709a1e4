/*
 * Forwards player events from the video view to the ad's VideoAdListener and updates the ad's play
 * state and tracking. It is registered in createVideoViews and reads and changes the ad's
 * package-private fields directly. playStarted limits the start report to one, and completion sets
 * playState to 3 so later pause and resume calls leave the video finished.
 */
package com.tencent.klevin.nativead;

import com.tencent.klevin.ads.nativ.view.MediaPlayerProxy;
import com.tencent.klevin.base.log.ARMLog;
import com.tencent.klevin.utils.TrackReporter;

class VideoPlayerListener
implements MediaPlayerProxy.PlayerListener {
    final NativeVideoAd owner;

    VideoPlayerListener(NativeVideoAd nativeVideoAd) {
        this.owner = nativeVideoAd;
    }

    @Override
    public void onIdle() {
    }

    @Override
    public void onPause() {
        if (this.owner.videoAdListener != null) {
            this.owner.videoAdListener.onVideoPaused(this.owner);
        }
    }

    @Override
    public void onPlay() {
        // playStarted is set only here, so the start event is sent once per ad across pauses and
        // resumes, while onVideoLoad reaches the listener on every play.
        if (!this.owner.playStarted) {
            this.owner.playStarted = true;
            TrackReporter.getInstance().reportEvent(this.owner.adBean.getPlay_track_urls(), "ad_apk_play_start", "{PLAY_EVENT_TYPE}");
        }
        if (this.owner.videoAdListener != null) {
            this.owner.videoAdListener.onVideoLoad(this.owner);
        }
    }

    @Override
    public void onStartPlay() {
        if (this.owner.videoAdListener != null) {
            this.owner.videoAdListener.onVideoStartPlay(this.owner);
        }
    }

    @Override
    public void onVideoComplete() {
        // Setting state 3 first makes pauseVideo keep it and stops resumeIfVisible from
        // restarting. The controller used below is the one built together with the video view.
        this.owner.setPlayState(3);
        this.owner.cancelResume();
        this.owner.controllerView.setProgress(100);
        this.owner.controllerView.onPlayComplete();
        this.owner.controllerView.showPlayButton();
        TrackReporter.getInstance().reportEvent(this.owner.adBean.getPlay_track_urls(), "ad_apk_play_complete", "{PLAY_EVENT_TYPE}");
        if (this.owner.videoAdListener != null) {
            this.owner.videoAdListener.onVideoComplete(this.owner);
        }
    }

    @Override
    public void onVideoError(int what, int extra) {
        // Only logs and forwards the error; the play state and controller stay as they were.
        ARMLog.e("KLEVINSDK_nativeAd", "native video ad play error, title=" + this.owner.title + " what=" + what + " extra=" + extra);
        if (this.owner.videoAdListener != null) {
            this.owner.videoAdListener.onVideoError(what, extra);
        }
    }
}
