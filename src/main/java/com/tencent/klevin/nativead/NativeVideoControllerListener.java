package com.tencent.klevin.nativead;

import com.tencent.klevin.ads.nativ.view.VideoControllerView;

/**
 * The play button plays the video whatever the auto-play policy, also again after it ended.
 */
class NativeVideoControllerListener implements VideoControllerView.ControllerListener {
    final NativeVideoAd owner;

    NativeVideoControllerListener(NativeVideoAd owner) {
        this.owner = owner;
    }

    @Override
    public void onPlayClick() {
        // A user pause no longer holds the video back.
        owner.paused = false;
        // Lets tryPlayVideo play whatever the auto-play policy.
        owner.forceAutoPlay = true;
        owner.tryPlayVideo();
    }
}
