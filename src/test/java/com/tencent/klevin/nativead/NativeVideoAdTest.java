/*
 * Robolectric tests that build a NativeVideoAd from a hand-made Sspservice response, put its view
 * on an Activity and check what it reports. Every tracking URL and the cover and apk addresses
 * point at a local HttpServer, and each request it receives is recorded in requests. The listeners
 * write one word per callback into events, so tests assert on order and counts. Playback is faked
 * by ShadowMediaPlayer on an empty file registered in setUp. Time moves only when a test idles the
 * paused main looper, and for exposure also in real time.
 */
package com.tencent.klevin.nativead;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.tencent.klevin.SdkContext;
import com.tencent.klevin.ads.ad.AppDownloadListener;
import com.tencent.klevin.ads.ad.NativeAd;
import com.tencent.klevin.ads.ad.NativeAdRequest;
import com.tencent.klevin.protocol.sspservice.nano.Sspservice;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NativeVideoAdTest {
    /**
     * The %s is filled with base, so the cover URL points at the local server. The tests expect
     * 640 and 360 back as the ad view size and the icard strings back from the getters.
     */
    private static final String CREATIVE = "{\"icard\":{\"title\":\"Cool Car\",\"desc\":\"Race now\","
            + "\"icon\":\"http://img/icon.png\",\"btn_label\":\"Install\"},"
            + "\"video\":{\"width\":640,\"height\":360,\"cover\":{\"url\":\"%s/cover.png\"}}}";

    /** Records the paths and queries asked for; serves a small body for each. */
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Shared by all three listeners in call order. Tests clear it between phases, so later
     * assertions see only the newer callbacks.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * Created and started in setUp and stopped in tearDown, so each test gets a fresh port.
     */
    private HttpServer http;
    private String base;
    private Application app;
    private Activity activity;
    /**
     * Path of an empty file that ShadowMediaPlayer treats as an 8 second video.
     */
    private String videoPath;

    /**
     * Each callback adds one word. Progress adds "progress" on every call, so the playback test
     * can count the updates.
     */
    private final NativeAd.VideoAdListener videoListener = new NativeAd.VideoAdListener() {
        public void onVideoCached(NativeAd ad) { events.add("cached"); }
        public void onProgressUpdate(long position, long duration) { events.add("progress"); }
        public void onVideoPaused(NativeAd ad) { events.add("paused"); }
        public void onVideoLoad(NativeAd ad) { events.add("load"); }
        public void onVideoStartPlay(NativeAd ad) { events.add("start"); }
        public void onVideoComplete(NativeAd ad) { events.add("complete"); }
        public void onVideoError(int what, int extra) { events.add("error"); }
    };

    /**
     * Records clicks and exposures.
     */
    private final NativeAd.AdInteractionListener interactionListener = new NativeAd.AdInteractionListener() {
        public void onAdClick(NativeAd ad, View view) { events.add("click"); }
        public void onAdShow(NativeAd ad) { events.add("show"); }
    };

    /**
     * Records only state changes. Download progress adds nothing, so awaitEvent can wait for
     * "download finished" without noise.
     */
    private final AppDownloadListener downloadListener = new AppDownloadListener() {
        public void onDownloadStart() { events.add("download start"); }
        public void onProgressUpdate(int progress) { }
        public void onDownloadPaused() { events.add("download paused"); }
        public void onDownloadFailed() { events.add("download failed"); }
        public void onDownloadFinished() { events.add("download finished"); }
        public void onInstalled() { events.add("installed"); }
    };

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        // The SDK is initialised with the Robolectric application before any ad is built in a
        // test.
        SdkContext.getInstance().init(app);
        // Port 0 lets the system pick a free port, and a backlog of 0 means the system default.
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // Keeps only the path and query, for example "/imp?e=ad_imp", and awaitRequest
                // matches these strings exactly. The handler runs on the server's thread, which is
                // why the list is synchronized.
                requests.add(exchange.getRequestURI().toString());
                // Every path, whether cover, apk or tracking ping, gets the same 4096 zero bytes.
                // The length is sent up front in the headers.
                byte[] body = new byte[4096];
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            }
        });
        http.start();
        // Built from the port the server actually bound.
        base = "http://127.0.0.1:" + http.getAddress().getPort();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        File video = new File(app.getFilesDir(), "ad.mp4");
        // Creates an empty file so the path exists on disk. Its content is never read, because
        // ShadowMediaPlayer supplies the media info.
        new FileOutputStream(video).close();
        videoPath = video.getPath();
        // Gives a duration of 8000 ms and no preparation delay.
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(8000, 0);
        // Reports rendering start 10 ms into playback.
        info.scheduleInfoAtOffset(10, MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(videoPath), info);
        // Drops logs from setup so that index 0 of the KLEVINSDK_event logs belongs to the test
        // itself.
        ShadowLog.clear();
    }

    @After
    public void tearDown() {
        http.stop(0);
    }

    /**
     * servedAt becomes adm.timestamp. The exposure test passes a time 31 minutes in the past and
     * then expects no show. Placeholders in braces are expected to be replaced, so
     * {PLAY_EVENT_TYPE} in a play URL is awaited as ad_apk_play_start, for example.
     */
    private NativeVideoAd newAd(long servedAt, String creative) throws Exception {
        Sspservice.SspResponse response = new Sspservice.SspResponse();
        response.requestId = "req-1";
        Sspservice.Ad ad = new Sspservice.Ad();
        ad.adm = new Sspservice.Adm();
        ad.adm.timestamp = servedAt;
        ad.adm.packageName = "com.example.game";
        ad.adm.downloadUrl = base + "/game.apk";
        ad.clickTrackUrls = new String[]{base + "/click?e={CLICK_EVENT_TYPE}"};
        ad.impTrackUrls = new String[]{base + "/imp?e={IMP_EVENT_TYPE}"};
        ad.playTrackUrls = new String[]{base + "/play?e={PLAY_EVENT_TYPE}"};
        // After 3000 ms of playback, dislikeCloseAndDestroy expects this URL as
        // "/close?s=1&a=2&r=0&d=3".
        ad.closeTrackUrls = new String[]{base + "/close?s={SKIP_EVENT_TYPE}&a={AD_SKIP_ACT}&r={AD_VIDEO_REMAIN}&d={PLAY_DURATION}"};
        return new NativeVideoAd(response, new NativeAdRequest(7, 1), ad, "load-1", new JSONObject(creative));
    }

    /** Puts the ad's view on screen, as a caller does, and hands it the cached video. */
    private NativeVideoAd show(NativeVideoAd ad, String path) {
        // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height.
        activity.setContentView(ad.getAdView(), new ViewGroup.LayoutParams(-1, -2));
        // Passes no click views here. The click test registers again with a button.
        ad.registerAdInteractionViews(activity, ad.getAdView(), null, interactionListener);
        ad.setVideoAdListener(videoListener);
        // Calls the load callback directly with the file path. Visible playback then starts its
        // events with "cached".
        ad.loadListener.onAdLoaded(ad, path);
        // Runs the work the callback posted to the main looper.
        idleFor(100);
        return ad;
    }

    /**
     * Builds a fresh ad served now with the given auto-play policy and shows it with the 8 second
     * video.
     */
    private NativeVideoAd showNew(int policy) throws Exception {
        NativeVideoAd ad = newAd(System.currentTimeMillis(), String.format(CREATIVE, base));
        ad.setAutoPlayPolicy(policy);
        return show(ad, videoPath);
    }

    /**
     * Advances the paused main looper's clock by ms and runs every task that falls due.
     */
    private static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Exposure is timed by the wall clock: lets it pass while the main looper runs. */
    private static void idleRealTime(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            idleFor(50);
            Thread.sleep(50);
        }
    }

    /** The controller's cover (0), loading (1), play button (2), error (3) and progress (4) views. */
    private static View controllerPart(NativeVideoAd ad, int index) {
        // Requires the ad view to be a ViewGroup whose second child is also a ViewGroup, otherwise
        // the casts throw.
        return ((ViewGroup) ((ViewGroup) ad.getAdView()).getChildAt(1)).getChildAt(index);
    }

    /**
     * Requests arrive on other threads, so this polls every 10 ms for up to 10 s. On timeout it
     * fails, listing what was received.
     */
    private void awaitRequest(String request) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!requests.contains(request)) {
            assertTrue(request + " not in " + requests, System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    /**
     * Allows up to 20 s and idles the main looper every round, so callbacks that background work
     * posts there get delivered.
     */
    private void awaitEvent(String event) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!events.contains(event)) {
            assertTrue(event + " not in " + events, System.currentTimeMillis() < end);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Makes a connected network of the given ConnectivityManager type the active one.
     */
    private void setNetwork(int type) {
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    @Test
    public void builtAdAnswersItsCreativeAndFetchesTheCover() throws Exception {
        NativeVideoAd ad = newAd(System.currentTimeMillis(), String.format(CREATIVE, base));
        assertEquals(Arrays.asList("Cool Car", "Race now", "http://img/icon.png", "Install"),
                Arrays.asList(ad.getTitle(), ad.getDescription(), ad.getIcon(), ad.getDownloadButtonLabel()));
        assertEquals(640, ad.getAdViewWidth());
        assertEquals(360, ad.getAdViewHeight());
        assertEquals(1002, ad.getMediaMode());
        assertNotNull(ad.getAdLogo());
        // The request for /cover.png is awaited only after the view has been asked for.
        ad.getAdView();
        awaitRequest("/cover.png");

        // With an empty creative the text getters return null and the width is 0, but a view is
        // still built.
        NativeVideoAd bare = newAd(System.currentTimeMillis(), "{}");
        assertNull(bare.getTitle());
        assertNull(bare.getDownloadButtonLabel());
        assertEquals(0, bare.getAdViewWidth());
        assertNotNull(bare.getAdView());
    }

    @Test
    public void visibleAdPlaysItsVideoReportingProgressAndPlayMarks() throws Exception {
        // With policy 1 on a visible view, playback starts at once in the order cached, load,
        // start, and the cover view is gone.
        NativeVideoAd ad = showNew(1);
        assertEquals(Arrays.asList("cached", "load", "start"), events);
        assertEquals(View.GONE, controllerPart(ad, 0).getVisibility());
        ad.getAdView().performClick(); // a pause and a play within a second
        ad.getAdView().performClick();
        // 9000 ms covers the whole 8000 ms video. The test expects exactly eight progress
        // callbacks and "complete" last.
        idleFor(9000);
        assertEquals(events.toString(), 8, Collections.frequency(events, "progress"));
        assertEquals("complete", events.get(events.size() - 1));
        assertEquals(100, ((android.widget.ProgressBar) controllerPart(ad, 4)).getProgress());
        for (String mark : new String[]{"start", "one_quarter", "one_half", "three_quarter", "complete"}) {
            awaitRequest("/play?e=ad_apk_play_" + mark);
        }
        // The one_half mark must be sent only once even though playback was paused and resumed.
        assertEquals(1, Collections.frequency(requests, "/play?e=ad_apk_play_one_half"));

        File brief = new File(app.getFilesDir(), "brief.mp4"); // under four seconds: no mark at its start
        new FileOutputStream(brief).close();
        // A 3000 ms video.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(brief.getPath()), new ShadowMediaPlayer.MediaInfo(3000, 0));
        requests.clear();
        NativeVideoAd briefAd = show(newAd(System.currentTimeMillis(), String.format(CREATIVE, base)), brief.getPath());
        idleFor(600);
        // A click after 600 ms pauses it. The pause mark is sent, but one_quarter must not be.
        briefAd.getAdView().performClick();
        awaitRequest("/play?e=ad_apk_play_pause");
        assertFalse(requests.toString(), requests.contains("/play?e=ad_apk_play_one_quarter"));
    }

    @Test
    public void autoPlayPolicyDecidesWhetherTheVideoStarts() throws Exception {
        // On a mobile network, policy 2 leaves the play button visible, policy 0 loads nothing and
        // policy 9 loads.
        setNetwork(ConnectivityManager.TYPE_MOBILE);
        NativeVideoAd never = showNew(2);
        assertEquals(View.VISIBLE, controllerPart(never, 2).getVisibility());
        showNew(0);
        // events has been kept through the first two ads, so this shows neither of them loaded.
        assertFalse(events.contains("load"));
        showNew(9);
        assertTrue(events.contains("load"));

        events.clear();
        setNetwork(ConnectivityManager.TYPE_WIFI);
        // On wifi, policy 0 does load.
        showNew(0);
        assertTrue(events.contains("load"));
        events.clear();
        // Tapping the play button of the policy 2 ad then loads its video.
        controllerPart(never, 2).performClick();
        idleFor(100);
        assertTrue(events.contains("load"));
    }

    @Test
    public void hiddenAdPausesAndMissingFileShowsTheError() throws Exception {
        NativeVideoAd ad = showNew(1);
        // After 1100 ms of being invisible the ad reports "paused" and sends the pause mark.
        ad.getAdView().setVisibility(View.INVISIBLE);
        idleFor(1100);
        assertTrue(events.toString(), events.contains("paused"));
        awaitRequest("/play?e=ad_apk_play_pause");

        NativeVideoAd missing = newAd(System.currentTimeMillis(), String.format(CREATIVE, base));
        // No media info is registered for this absent file, and the test expects the error view to
        // be shown.
        show(missing, new File(app.getFilesDir(), "gone.mp4").getPath());
        assertEquals(View.VISIBLE, controllerPart(missing, 3).getVisibility());
    }

    @Test
    public void exposureIsReportedOnceAfterASecondOnScreenUnlessExpired() throws Exception {
        // Policy 2 keeps the video still, so only the exposure logic is exercised. Nothing is
        // shown before real time passes.
        showNew(2);
        assertFalse(events.contains("show"));
        idleRealTime(1500);
        assertEquals(1, Collections.frequency(events, "show"));
        awaitRequest("/imp?e=ad_imp");
        // Index 0 is this test's first event log because setUp cleared the logs.
        assertTrue(ShadowLog.getLogsForTag("KLEVINSDK_event").get(0).msg.startsWith("event=show_success, requestId=req-1"));

        events.clear();
        // Served 31 minutes ago, this ad gets no "show" even after the same 1500 ms on screen.
        NativeVideoAd expired = newAd(System.currentTimeMillis() - 31 * 60 * 1000, String.format(CREATIVE, base));
        expired.setAutoPlayPolicy(2);
        show(expired, videoPath);
        idleRealTime(1500);
        assertFalse(events.contains("show"));
    }

    @Test
    public void clickTracksAndDownloadsTheAppOrOpensItOnceInstalled() throws Exception {
        NativeVideoAd ad = showNew(2);
        Button button = new Button(activity);
        ad.registerAdInteractionViews(activity, ad.getAdView(), Arrays.<View>asList(button), interactionListener);
        ad.setDownloadListener(downloadListener);
        // One click is expected to fire the listener, send the click mark, fetch /game.apk and
        // complete the download.
        button.performClick();
        assertTrue(events.contains("click"));
        awaitRequest("/click?e=ad_click");
        awaitRequest("/game.apk");
        awaitEvent("download finished");
        assertTrue(events.contains("download start"));
        assertTrue(ShadowLog.getLogsForTag("KLEVINSDK_event").toString().contains("event=click_ad, requestId=req-1"));

        // Registers the package and a launcher activity so that it counts as installed and can be
        // opened.
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.game";
        shadowOf(app.getPackageManager()).installPackage(installed);
        ComponentName main = new ComponentName("com.example.game", "com.example.game.Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);
        // A new ad for the same package is expected to report "installed" once it has its download
        // listener.
        NativeVideoAd again = showNew(2);
        again.registerAdInteractionViews(activity, again.getAdView(), Arrays.<View>asList(button), interactionListener);
        again.setDownloadListener(downloadListener);
        awaitEvent("installed");
        while (shadowOf(app).getNextStartedActivity() != null) {
            // drops the installer started for the finished download
        }
        // Once the app is installed, the same click starts an activity in that package.
        button.performClick();
        assertEquals("com.example.game", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
    }

    @Test
    public void dislikeCloseAndDestroy() throws Exception {
        NativeVideoAd ad = showNew(1);
        View dislike = new View(activity);
        ad.registerAdDislikeViews(Arrays.asList(dislike), new NativeAd.AdDislikeListener() {
            public void onAdDislike(NativeAd ad, View view) { events.add("dislike"); }
        });
        dislike.performClick();
        assertTrue(events.contains("dislike"));

        // Plays 3000 ms of the 8000 ms video before reporting the close.
        idleFor(3000);
        ad.reportClose();
        awaitRequest("/close?s=1&a=2&r=0&d=3");

        ViewGroup view = (ViewGroup) ad.getAdView();
        // destroy is expected to empty the view and mute the ad. Afterwards 6000 ms more, enough
        // to reach the video's end, produces no callbacks.
        ad.destroy();
        assertEquals(0, view.getChildCount());
        assertTrue(ad.isMute());
        events.clear();
        idleFor(6000);
        assertTrue(events.toString(), events.isEmpty());
    }
}
