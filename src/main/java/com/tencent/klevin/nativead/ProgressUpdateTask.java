package com.tencent.klevin.nativead;

import com.tencent.klevin.utils.UiHandler;

/**
 * Updates the progress, and with it the play marks, once a second while the video plays. Each
 * play posts a new task; only the newest goes on.
 */
class ProgressUpdateTask implements Runnable {
    final NativeVideoAd owner;

    ProgressUpdateTask(NativeVideoAd owner) {
        this.owner = owner;
        // Registering itself as newest makes any older task stop at its next run.
        owner.progressTask = this;
    }

    @Override
    public void run() {
        // Stops when playback stops, the video path is cleared, or a newer task took over.
        if (owner.progressTask == this && owner.playState == 1 && owner.videoPath != null) {
            owner.updateProgress();
            UiHandler.postDelayed(this, 1000L);
        }
    }
}
