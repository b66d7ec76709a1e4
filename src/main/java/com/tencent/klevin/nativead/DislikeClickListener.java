/*
 * Turns a tap on the dislike view into an onAdDislike call carrying the owning ad and the tapped
 * view; with no listener the tap does nothing.
 */
package com.tencent.klevin.nativead;

import android.view.View;

import com.tencent.klevin.ads.ad.NativeAd;

class DislikeClickListener implements View.OnClickListener {
    final BaseNativeAd owner;
    final NativeAd.AdDislikeListener listener;

    DislikeClickListener(BaseNativeAd owner, NativeAd.AdDislikeListener listener) {
        this.owner = owner;
        this.listener = listener;
    }

    @Override
    public void onClick(View view) {
        if (listener != null) {
            listener.onAdDislike(owner, view);
        }
    }
}
