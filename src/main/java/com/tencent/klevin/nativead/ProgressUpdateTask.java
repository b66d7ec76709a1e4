package com.tencent.klevin.nativead;

import com.tencent.klevin.utils.UiHandler;

/**
 * Updates the progress once a second while the video plays, so each second's play mark is seen
 * once.
 */
class ProgressUpdateTask implements Runnable {
    final NativeVideoAd owner;

    ProgressUpdateTask(NativeVideoAd owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        if (owner.playState == 1 && owner.videoPath != null) {
            owner.updateProgress();
            UiHandler.postDelayed(this, 1000L);
        }
    }
}
