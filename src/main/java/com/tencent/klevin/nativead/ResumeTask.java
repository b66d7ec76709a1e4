package com.tencent.klevin.nativead;

import com.tencent.klevin.utils.UiHandler;

/**
 * Runs every second while the video plays: once the view is no longer visible the video pauses,
 * and a visibility check resumes it when the view shows again.
 */
class ResumeTask implements Runnable {
    final NativeVideoAd owner;

    ResumeTask(NativeVideoAd owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        if (owner.isVisible()) {
            // Still visible: look again in a second.
            UiHandler.postDelayed(this, 1000L);
            return;
        }
        owner.pauseIfHidden();
        // Hands over to the visibility check, which resumes the video once the view shows again.
        owner.scheduleVisibilityCheck();
    }
}
