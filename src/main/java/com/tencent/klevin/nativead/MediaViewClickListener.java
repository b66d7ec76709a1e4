package com.tencent.klevin.nativead;

import android.view.View;

/**
 * A tap on the video pauses it while it plays, and otherwise plays it as the play button does.
 */
class MediaViewClickListener extends NativeVideoControllerListener implements View.OnClickListener {

    MediaViewClickListener(NativeVideoAd owner) {
        super(owner);
    }

    @Override
    public void onClick(View view) {
        // playState 1 means playing. paused marks a pause the user asked for, which onPlayClick
        // clears.
        if (owner.playState == 1) {
            owner.paused = true;
            owner.pauseVideo();
            owner.controllerView.showPlayButton();
        } else {
            onPlayClick();
        }
    }
}
