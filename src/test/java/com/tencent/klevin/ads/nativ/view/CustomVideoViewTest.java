/*
 * Plays media through CustomVideoView with Robolectric's ShadowMediaPlayer and checks the ordered
 * callbacks its listener receives. setUp registers a good source with a known duration and
 * preparation delay, and a bad source whose data-source call throws. A create listener keeps the
 * newest player's shadow so its volume can be read. Time moves only through idleFor on the main
 * looper.
 */
package com.tencent.klevin.ads.nativ.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class CustomVideoViewTest {
    private final List<String> events = new ArrayList<String>();
    private ShadowMediaPlayer.MediaInfo info;
    private ShadowMediaPlayer shadow;
    private CustomVideoView view;

    @Before
    public void setUp() {
        // MediaInfo(2000, 100) describes a 2000 ms clip that takes 100 ms to prepare.
        info = new ShadowMediaPlayer.MediaInfo(2000, 100);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/ad.mp4"), info);
        ShadowMediaPlayer.addException(DataSource.toDataSource("/bad.mp4"), new IOException("gone"));
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            @Override
            public void onCreate(MediaPlayer player, ShadowMediaPlayer shadowPlayer) {
                // This is overwritten for every new player, so shadow always refers to the latest
                // one.
                shadow = shadowPlayer;
            }
        });
        view = new CustomVideoView(RuntimeEnvironment.getApplication());
        view.setMediaPlayerListener(new MediaPlayerProxy.PlayerListener() {
            public void onIdle() { events.add("idle"); }
            public void onPause() { events.add("pause"); }
            public void onPlay() { events.add("play"); }
            public void onStartPlay() { events.add("start"); }
            public void onVideoComplete() { events.add("complete"); }
            public void onVideoError(int what, int extra) { events.add("error " + what + " " + extra); }
        });
    }

    private void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void playsMutedToTheEndReportingEachStep() {
        info.scheduleInfoAtOffset(10, MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
        view.mute();
        view.setDataSource("/ad.mp4");
        view.play();
        // Until preparation finishes the view reports -1; 150 ms passes the 100 ms delay, and then
        // the real 2000 appears.
        assertEquals(-1, view.getDuration());
        idleFor(150);
        assertEquals(2000, view.getDuration());
        // Muting before the source was set still reaches the player: its left volume is 0.
        assertEquals(0f, shadow.getLeftVolume(), 0f);
        view.pause();
        view.play();
        // 2500 ms covers the rest of the 2000 ms clip; resuming after the pause adds no second
        // play event.
        idleFor(2500);
        assertEquals(Arrays.asList("idle", "play", "start", "pause", "complete"), events);
    }

    @Test
    public void reportsErrorsAndPreparesAgainAfterOne() {
        view.setDataSource("/bad.mp4");
        view.play();
        // The error is scheduled 500 ms into the good clip's playback, before that clip is set as
        // the source.
        info.scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_UNKNOWN, -110);
        view.setDataSource("/ad.mp4");
        view.play();
        idleFor(1000);
        // After the error the position is -1, and the next play prepares again and reports one
        // more play.
        assertEquals(-1, view.getCurrentPosition());
        view.play();
        idleFor(300);
        assertEquals(Arrays.asList("idle", "idle", "error 1 -1004", "idle", "play", "idle", "error 1 -110", "play"), events);
    }
}
