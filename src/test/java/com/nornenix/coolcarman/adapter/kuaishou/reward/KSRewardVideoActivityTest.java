/*
 * Drives the reward-video activity under Robolectric and reads back the events it forwards to the
 * page. A shadow web view records every evaluated script, and pageEvents strips the onAdEvent
 * wrapper to leave only the event names. Each test starts from a reset load manager, an empty log
 * and a newly built MainActivity. The tests then check event order, that the activity finishes,
 * the orientation the ad SDK logs, the timed preload and the orientation button.
 */
package com.nornenix.coolcarman.adapter.kuaishou.reward;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.kwad.sdk.api.KsAdSDK;
import com.nornenix.coolcarman.MainActivity;
import com.nornenix.coolcarman.sdk.RewardVideoLoadManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = KSRewardVideoActivityTest.RecordingWebView.class)
public class KSRewardVideoActivityTest {

    /** Keeps every script the page is given, not only the last. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * Static because Robolectric creates a shadow per web view; reset clears it before each
         * test.
         */
        static final List<String> scripts = new ArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
            // Calling super keeps the normal shadow behaviour, such as remembering the last
            // evaluated script.
            super.evaluateJavascript(script, callback);
        }
    }

    @Before
    public void reset() {
        RecordingWebView.scripts.clear();
        // RewardVideoLoadManager keeps its state and user id in static fields, which would
        // otherwise carry over from one test to the next.
        RewardVideoLoadManager.state = 0;
        RewardVideoLoadManager.userID = null;
        ShadowLog.clear();
        // A MainActivity is built so that a page web view exists for the forwarded events to be
        // evaluated on.
        Robolectric.buildActivity(MainActivity.class).setup();
    }

    private static List<String> pageEvents() {
        List<String> events = new ArrayList<>();
        for (String script : RecordingWebView.scripts) {
            // For example, onAdEvent("RewardVideoAd",{"event":"onAdClose"}) becomes onAdClose.
            events.add(script.replace("onAdEvent(\"RewardVideoAd\",{\"event\":\"", "").replace("\"})", ""));
        }
        return events;
    }

    private static ActivityController<KSRewardVideoActivity> launch(String userID) {
        Intent intent = new Intent();
        // A null userID leaves the extra out entirely, so the activity sees it as missing.
        if (userID != null) {
            intent.putExtra("userID", userID);
        }
        return Robolectric.buildActivity(KSRewardVideoActivity.class, intent);
    }

    @Test
    public void rewardVideoPlaysThenPageHearsItAndActivityFinishes() {
        // setup runs create, start and resume; idling then lets the load, show and close callbacks
        // run in order.
        KSRewardVideoActivity activity = launch("u1").setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("onVideoComplete", "onRewardVerify", "onAdClose"), pageEvents());
        assertTrue(activity.isFinishing());
        assertEquals("show reward video ad on KSRewardVideoActivity, landscape=false",
                ShadowLog.getLogsForTag("KsAdSDK").get(0).msg);
    }

    @Test
    public void landscapeChosenBeforeLoadShowsLandscape() {
        // Only create runs, so showLandscape is called before the looper runs the load and the
        // show.
        KSRewardVideoActivity activity = launch("u1").create().get();
        activity.showLandscape();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("show reward video ad on KSRewardVideoActivity, landscape=true",
                ShadowLog.getLogsForTag("KsAdSDK").get(0).msg);
        assertEquals(Arrays.asList("onVideoComplete", "onRewardVerify", "onAdClose"), pageEvents());
    }

    @Test
    public void loadErrorSendsVideoErrorAndFinishes() {
        // The next load fails with this code and message, so the page sees only onVideoError.
        KsAdSDK.failNextLoad(40003, "no fill");
        KSRewardVideoActivity activity = launch("u1").setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("onVideoError"), pageEvents());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void nextVideoPreloadedTenSecondsAfterPortraitShowOnlyWhenNoneHeld() {
        launch(null).setup();
        // Nine seconds after the show the state is still 0; one more second triggers the preload.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        assertEquals(0, RewardVideoLoadManager.state);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Preloaded for the missing extra's default user id.
        assertEquals(2, RewardVideoLoadManager.state);
        assertNull(RewardVideoLoadManager.userID);

        // With a video already held, a second portrait show does not preload again, so after ten
        // seconds the user id is still null and not u2.
        launch("u2").setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertNull(RewardVideoLoadManager.userID);
    }

    @Test
    public void buttonSwitchesOrientation() {
        KSRewardVideoActivity activity = launch("u1").create().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The content's first child is the orientation button; each click switches between
        // landscape and portrait.
        content.getChildAt(0).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        content.getChildAt(0).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
    }
}
