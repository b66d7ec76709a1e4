/*
 * Robolectric tests that start MainActivity, find its web view and call the page's JavaScript
 * bridge, registered as ad, by reflection. Each test then checks what the bridge triggered through
 * the log, the next started activity or the last script evaluated on the web view. ShadowLog is
 * cleared after launch so the assertions see only each test's own messages.
 */
package com.nornenix.coolcarman;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.nornenix.coolcarman.adapter.kuaishou.reward.KSRewardVideoActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Starts the program: launches MainActivity and drives the page's calls. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity activity;
    private WebView webView;

    @Before
    public void launch() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The web view is taken as the content view's first child.
        webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        ShadowLog.clear();
    }

    private void callPage(String name, Class<?>[] types, Object... args) throws Exception {
        Object bridge = shadowOf(webView).getJavascriptInterface("ad");
        // getMethod needs the exact parameter types, such as int.class rather than Integer.class
        // for a primitive, so types must match the bridge method's signature.
        Method method = bridge.getClass().getMethod(name, types);
        // setAccessible lets invoke reach a public method even when the bridge's class is not
        // public.
        method.setAccessible(true);
        method.invoke(bridge, args);
        // Idling the main looper runs the work the bridge posted to the main thread before the
        // test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static List<String> logged(String tag) {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }

    @Test
    public void pageShowsInterstitialAndItsEventsAreLogged() throws Exception {
        assertEquals("file:///android_asset/index.html", shadowOf(webView).getLastLoadedUrl());
        callPage("showInterstitialAd", new Class<?>[0]);
        // With no arguments the show logs sound=true.
        assertEquals(Arrays.asList("show interstitial ad on MainActivity, sound=true"), logged("KsAdSDK"));
        assertEquals(Arrays.asList("插屏广告请求填充个数 1", "插屏广告曝光", "插屏广告播放开始",
                "插屏广告播放完成", "插屏广告关闭", "插屏广告关闭"), logged("TestInterstitialAd"));
    }

    @Test
    public void pageStartsRewardVideoWithItsExtras() throws Exception {
        callPage("showRewardVideoAd", new Class<?>[]{String.class, int.class, String.class}, "u1", 5, "gem");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(KSRewardVideoActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("u1", started.getStringExtra("userID"));
        assertEquals(5, started.getIntExtra("rewardAmount", 0));
        assertEquals("gem", started.getStringExtra("rewardName"));
    }

    @Test
    public void jsEventReachesThePage() {
        // jsEvent is static and needs no activity reference; it wraps its arguments into an
        // onAdEvent call with the type quoted and the JSON passed unchanged.
        MainActivity.jsEvent("RewardVideoAd", "{\"event\":\"onAdClose\"}");
        assertEquals("onAdEvent(\"RewardVideoAd\",{\"event\":\"onAdClose\"})",
                shadowOf(webView).getLastEvaluatedJavascript());
    }
}
