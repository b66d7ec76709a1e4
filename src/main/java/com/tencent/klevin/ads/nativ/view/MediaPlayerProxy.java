/*
 * Wraps a lazily created MediaPlayer, using flags to track the stage it is in. play creates the
 * player when needed, sets the source once and prepares asynchronously. onPrepared then starts
 * playback if play is still wanted. setDataSource, errors and release all go through reset, which
 * clears the stage flags and reports onIdle, so the next play sets the source again. The mute flag
 * is kept here and applied on each prepare and whenever it changes while a player exists.
 */
package com.tencent.klevin.ads.nativ.view;

import android.media.MediaPlayer;
import android.view.Surface;

import java.io.IOException;

/**
 * Wraps the MediaPlayer behind CustomVideoView: opens and prepares the file when asked to play,
 * keeps the mute setting across prepares and reports the player's life through PlayerListener.
 */
public class MediaPlayerProxy {

    public interface PlayerListener {
        /** The player was reset (new source, after an error) or released. */
        void onIdle();

        /** Playback was paused. */
        void onPause();

        /** The video is loaded and playing: once per prepare. */
        void onPlay();

        /** The first frame is shown: once per prepare. */
        void onStartPlay();

        void onVideoComplete();

        void onVideoError(int what, int extra);
    }

    /**
     * One object serves all four MediaPlayer callbacks and is registered when the player is
     * created.
     */
    private final Callbacks callbacks = new Callbacks();
    private MediaPlayer player;
    private PlayerListener listener;
    private Surface surface;
    private String path;
    /**
     * sourceSet, preparing and prepared track the player's stage; reset clears all three.
     */
    private boolean sourceSet;
    private boolean preparing;
    private boolean prepared;
    /**
     * Whether play is still wanted when preparation ends; pause and errors clear it.
     */
    private boolean playWhenPrepared;
    /**
     * These two flags keep onPlay and onStartPlay to once per prepare; reset clears them.
     */
    private boolean playReported;
    private boolean startReported;
    /**
     * Survives resets and re-creation of the player.
     */
    private boolean muted;

    void setListener(PlayerListener listener) {
        this.listener = listener;
    }

    void setSurface(Surface surface) {
        // Stored so that a player created later gets it.
        this.surface = surface;
        if (player != null) {
            player.setSurface(surface);
        }
    }

    String getPath() {
        return path;
    }

    void setDataSource(String path) {
        this.path = path;
        // Resets even when the path is unchanged, so the next play reopens the file.
        reset();
    }

    void play() {
        if (path == null) {
            return;
        }
        // Set before the checks, so a play during preparation still starts once onPrepared runs.
        playWhenPrepared = true;
        // Once prepared, MediaPlayer.start resumes after a pause, or replays from the beginning
        // after completion.
        if (prepared) {
            start();
            return;
        }
        // A prepare is already running, and onPrepared will start because playWhenPrepared is now
        // true.
        if (preparing) {
            return;
        }
        try {
            if (player == null) {
                player = new MediaPlayer();
                player.setOnPreparedListener(callbacks);
                player.setOnCompletionListener(callbacks);
                player.setOnErrorListener(callbacks);
                player.setOnInfoListener(callbacks);
                player.setSurface(surface);
            }
            // reset clears sourceSet after an error or release, so the path is set again on the
            // reset or new player.
            if (!sourceSet) {
                player.setDataSource(path);
                sourceSet = true;
            }
            preparing = true;
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // Goes through the same path as a player error: playWhenPrepared is cleared, state is
            // reset, and the listener gets MEDIA_ERROR_UNKNOWN with extra MEDIA_ERROR_IO.
            callbacks.onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        }
    }

    void pause() {
        // Cleared even when not prepared, so a prepare still running will not start playback when
        // it ends.
        playWhenPrepared = false;
        // onPause fires only when playback actually stopped.
        if (prepared && player.isPlaying()) {
            player.pause();
            if (listener != null) {
                listener.onPause();
            }
        }
    }

    void release() {
        if (player != null) {
            player.release();
            // Nulled so the next play builds a new MediaPlayer.
            player = null;
        }
        reset();
    }

    int getCurrentPosition() {
        // Both getters return -1 until preparation completes, and again after any reset.
        return prepared ? player.getCurrentPosition() : -1;
    }

    int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    boolean isMuted() {
        return muted;
    }

    void setMuted(boolean muted) {
        this.muted = muted;
        applyVolume();
    }

    private void applyVolume() {
        if (player != null) {
            // Muted sets both channels to 0, unmuted to full volume 1.
            float volume = muted ? 0f : 1f;
            player.setVolume(volume, volume);
        }
    }

    private void start() {
        player.start();
        // A resume after pause calls start again without a second onPlay.
        if (!playReported) {
            playReported = true;
            if (listener != null) {
                listener.onPlay();
            }
        }
    }

    private void reset() {
        if (player != null) {
            // Returns the player to its idle state so a data source can be set again.
            player.reset();
        }
        sourceSet = false;
        preparing = false;
        prepared = false;
        playReported = false;
        startReported = false;
        if (listener != null) {
            listener.onIdle();
        }
    }

    private class Callbacks implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
            MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener {
        @Override
        public void onPrepared(MediaPlayer mp) {
            preparing = false;
            prepared = true;
            // Applies a mute set before the player existed, since setMuted only reaches an
            // existing player.
            applyVolume();
            if (playWhenPrepared) {
                start();
            }
        }

        @Override
        public void onCompletion(MediaPlayer mp) {
            if (listener != null) {
                listener.onVideoComplete();
            }
        }

        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            playWhenPrepared = false;
            reset();
            if (listener != null) {
                listener.onVideoError(what, extra);
            }
            // Returning true marks the error as handled, so MediaPlayer does not also call
            // onCompletion.
            return true;
        }

        @Override
        public boolean onInfo(MediaPlayer mp, int what, int extra) {
            // MEDIA_INFO_VIDEO_RENDERING_START marks the first frame; startReported keeps
            // onStartPlay to once per prepare.
            if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START && !startReported) {
                startReported = true;
                if (listener != null) {
                    listener.onStartPlay();
                }
            }
            return false;
        }
    }
}
