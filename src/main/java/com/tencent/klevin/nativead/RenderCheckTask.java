package com.tencent.klevin.nativead;

/**
 * Checks the view's exposure every 200 ms until it has been reported.
 */
class RenderCheckTask implements Runnable {
    final NativeVideoAd owner;

    RenderCheckTask(NativeVideoAd owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        // Cancelled first so only one check is pending at a time.
        owner.cancelRenderCheck();
        owner.scheduleRenderCheck();
        owner.checkVisibility();
    }
}
