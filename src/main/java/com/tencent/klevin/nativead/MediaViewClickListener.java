package com.tencent.klevin.nativead;

import android.view.View;

/**
 * A tap on the video pauses it while it plays, and otherwise plays it.
 */
class MediaViewClickListener implements View.OnClickListener {
    final NativeVideoAd owner;

    MediaViewClickListener(NativeVideoAd owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View view) {
        if (owner.playState == 1) {
            owner.paused = true;
            owner.pauseVideo();
            owner.controllerView.showPlayButton();
        } else {
            owner.paused = false;
            owner.forceAutoPlay = true;
            owner.tryPlayVideo();
        }
    }
}
