package com.tencent.klevin.nativead;

/**
 * Waits, every half second while the view is attached and its video not playing, for the view to
 * be visible, then plays the video by the auto-play policy.
 */
class VisibilityCheckTask implements Runnable {
    final NativeVideoAd owner;

    VisibilityCheckTask(NativeVideoAd owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        // Cancelled first so only one check is pending.
        owner.cancelVisibilityCheck();
        // A playing video ends the wait.
        if (owner.playState == 1) {
            return;
        }
        if (owner.isVisible()) {
            owner.resumeIfVisible();
        } else if (owner.attached) {
            owner.scheduleVisibilityCheck();
        }
    }
}
