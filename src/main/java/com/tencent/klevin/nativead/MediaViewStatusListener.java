package com.tencent.klevin.nativead;

import android.view.View;

import com.tencent.klevin.ads.nativ.view.NativeMediaView;

/**
 * Starts the visibility and exposure checks when the ad's view is attached and shown with its
 * video ready, and pauses the video when the view is detached or its window hidden.
 */
class MediaViewStatusListener implements NativeMediaView.ViewStatusListener {
    final NativeVideoAd owner;

    MediaViewStatusListener(NativeVideoAd owner) {
        this.owner = owner;
    }

    @Override
    public void onAttachedToWindow() {
        owner.attached = true;
        startChecks();
    }

    @Override
    public void onDetachedFromWindow() {
        // Cleared first so VisibilityCheckTask stops rescheduling itself once the view is gone.
        owner.attached = false;
        owner.cancelVisibilityCheck();
        owner.cancelRenderCheck();
        owner.pauseVideo();
    }

    @Override
    public void onWindowVisibilityChanged(int visibility) {
        if (visibility == View.VISIBLE) {
            startChecks();
        } else {
            owner.pauseVideo();
        }
    }

    private void startChecks() {
        // Without a video path there is nothing to play, so no checks start until both hold.
        if (owner.attached && owner.videoPath != null) {
            owner.scheduleVisibilityCheck();
            owner.scheduleRenderCheck();
        }
    }
}
