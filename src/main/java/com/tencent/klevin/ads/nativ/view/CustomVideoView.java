/*
 * A TextureView that hands its surface to a MediaPlayerProxy and forwards playback calls to it, so
 * the proxy owns all player state. The surface is created when the texture becomes available, then
 * detached and released when the texture is destroyed. The proxy keeps the latest surface and
 * gives it to a player it creates later, so play may come before the texture exists. Taps flip the
 * attached controller between visible and invisible.
 */
package com.tencent.klevin.ads.nativ.view;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.TextureView;

/**
 * Shows a video file played through MediaPlayerProxy. A tap toggles its controller's visibility
 * unless that is disabled (then taps go on to the views around it).
 */
public class CustomVideoView extends TextureView {
    /**
     * Created with the view; release frees its MediaPlayer, and the proxy builds a new one on the
     * next play.
     */
    private final MediaPlayerProxy player = new MediaPlayerProxy();
    private VideoControllerView controller;
    private boolean disableChangeControllerVisibility;
    private Surface surface;

    public CustomVideoView(Context context) {
        super(context);
        setClickable(true);
        setSurfaceTextureListener(new SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
                // The proxy stores this surface even when it has no player yet.
                surface = new Surface(texture);
                player.setSurface(surface);
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
                // Detached first so the player stops drawing into a surface that is about to be
                // released.
                player.setSurface(null);
                surface.release();
                surface = null;
                // Returning true lets the TextureView release the SurfaceTexture itself.
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture texture) {
            }
        });
    }

    public void setDisableChangeControllerVisibility(boolean disable) {
        this.disableChangeControllerVisibility = disable;
        // Turning clickable off lets taps fall through to parent views.
        setClickable(!disable);
    }

    @Override
    public boolean performClick() {
        // super runs any OnClickListener first; the toggle then happens whatever it returned.
        boolean handled = super.performClick();
        if (!disableChangeControllerVisibility && controller != null) {
            // VISIBLE becomes INVISIBLE, and anything else, INVISIBLE or GONE, becomes VISIBLE.
            controller.setVisibility(controller.getVisibility() == VISIBLE ? INVISIBLE : VISIBLE);
        }
        return handled;
    }

    public void setMediaPlayerListener(MediaPlayerProxy.PlayerListener listener) {
        player.setListener(listener);
    }

    public void setVideoController(VideoControllerView controller) {
        this.controller = controller;
    }

    public void setDataSource(String path) {
        player.setDataSource(path);
    }

    public String getVideoPath() {
        return player.getPath();
    }

    /** Prepares the file if needed, then starts (or resumes, or replays after the end). */
    public void play() {
        player.play();
    }

    public void pause() {
        player.pause();
    }

    public void release() {
        player.release();
    }

    /** In ms; -1 before the video is prepared. */
    public int getCurrentPosition() {
        return player.getCurrentPosition();
    }

    /** In ms; -1 before the video is prepared. */
    public int getDuration() {
        return player.getDuration();
    }

    public void mute() {
        player.setMuted(true);
    }

    public void unmute() {
        player.setMuted(false);
    }

    public boolean isMuted() {
        return player.isMuted();
    }
}
