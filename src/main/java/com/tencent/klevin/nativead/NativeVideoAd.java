/*
 * Plays a native video ad inside a lazily built view made of a video view with a controller
 * overlay, and reports playback and exposure. When onAdLoaded supplies an existing local file,
 * onAdFileReady notifies caching, sets the paused state, and either tries to play or waits. It
 * then posts visibility and render checks on the UI handler. playState is 1 while playing, 2 when
 * paused and 3 when complete. Each scheduled flag allows only one pending post of its runnable
 * until the matching cancel method clears it.
 */
package com.tencent.klevin.nativead;

import android.view.View;
import android.view.ViewGroup;

import com.tencent.klevin.SdkContext;
import com.tencent.klevin.ads.ad.NativeAd;
import com.tencent.klevin.ads.ad.NativeAdRequest;
import com.tencent.klevin.ads.ad.NativeImage;
import com.tencent.klevin.ads.nativ.view.CustomVideoView;
import com.tencent.klevin.ads.nativ.view.NativeMediaView;
import com.tencent.klevin.ads.nativ.view.VideoControllerView;
import com.tencent.klevin.base.log.ARMLog;
import com.tencent.klevin.protocol.sspservice.nano.Sspservice;
import com.tencent.klevin.util.Utils;
import com.tencent.klevin.utils.DeviceUtils;
import com.tencent.klevin.utils.FileUtils;
import com.tencent.klevin.utils.NetworkUtils;
import com.tencent.klevin.utils.TrackReporter;
import com.tencent.klevin.utils.UiHandler;
import com.tencent.klevin.utils.ViewVisibilityUtils;

import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class NativeVideoAd
extends BaseNativeAd {
    /**
     * playVideo sets this to false. While it is true, shouldAutoPlay refuses to play, whatever the
     * policy.
     */
    boolean paused;
    boolean attached;
    /**
     * When true, playback ignores autoPlayPolicy, although paused still takes precedence.
     */
    boolean forceAutoPlay;
    VideoControllerView controllerView;
    NativeAd.VideoAdListener videoAdListener;
    /**
     * Each runnable is created once so that UiHandler.removeCallbacks can cancel the exact
     * instance that was posted.
     */
    final Runnable resumeRunnable = new ResumeTask(this);
    final Runnable visibilityCheckRunnable = new VisibilityCheckTask(this);
    private final VideoControllerView.ControllerListener controllerListener = new NativeVideoControllerListener(this);
    private String coverUrl;
    private CustomVideoView videoView;
    /**
     * Defaults to 1. setAutoPlayPolicy maps values outside 0..2 to 1, and a policy of 2 never
     * auto-plays in shouldAutoPlay.
     */
    private int autoPlayPolicy = 1;
    /**
     * Filled on the first visibility check and reused afterwards.
     */
    private int[] screenSize;
    String videoPath;
    private int videoWidth;
    private int videoHeight;
    int playState;
    Runnable progressTask;
    private long visibleStartTime;
    private NativeMediaView mediaView;
    private boolean loadFailed;
    boolean playStarted;
    private boolean hasPlayed;
    private boolean visibilityCheckScheduled;
    private boolean resumeScheduled;
    private boolean renderCheckScheduled;
    /**
     * Once this is true, checkVisibility only cancels the render check and never reports again.
     */
    private boolean exposureReported;
    /**
     * Limits onVideoCached to one call, whether the path or the listener arrives first.
     */
    private boolean cacheNotified;
    private int playMark; // the last mark reported: 1 quarter, 2 half, 3 three-quarter
    final Runnable renderCheckRunnable = new RenderCheckTask(this);

    public NativeVideoAd(Sspservice.SspResponse sspResponse, NativeAdRequest nativeAdRequest, Sspservice.Ad ad, String loadId, JSONObject json) {
        super(sspResponse, nativeAdRequest, ad, loadId, json);
        this.mediaMode = 1002;
        try {
            // Missing width or height become 0 through optInt. If a getJSONObject call throws, the
            // values read before it are kept.
            if (json != null && json.has("video")) {
                JSONObject video = json.getJSONObject("video");
                this.videoWidth = video.optInt("width");
                this.videoHeight = video.optInt("height");
                if (video.has("cover")) {
                    this.coverUrl = video.getJSONObject("cover").optString("url");
                }
            }
            ARMLog.i("KLEVINSDK_nativeAd", "native video ad title=" + this.title);
        }
        catch (JSONException e) {
            e.printStackTrace();
            ARMLog.e("KLEVINSDK_nativeAd", "native video ad parse err: " + e);
        }
    }

    private void createVideoViews() {
        // Builds the views only once, so getAdView returns the same view until destroy clears
        // mediaView.
        if (this.mediaView != null) {
            return;
        }
        this.videoView = new CustomVideoView(SdkContext.getInstance().getAppContext());
        this.videoView.setDisableChangeControllerVisibility(true);
        this.videoView.setKeepScreenOn(true);
        // Called only after videoView is assigned, because setMute does nothing while videoView is
        // null; as a result, new views start muted.
        this.setMute(true);
        this.videoView.setMediaPlayerListener(new VideoPlayerListener(this));
        this.controllerView = new VideoControllerView(SdkContext.getInstance().getAppContext());
        this.controllerView.setControllerListener(this.controllerListener);
        this.controllerView.setControlMode(0);
        this.controllerView.setKeepScreenOn(true);
        this.controllerView.setCoverUrl(this.coverUrl);
        this.controllerView.showLoading();
        this.videoView.setVideoController(this.controllerView);
        // resetController shows the ready state only if a path is already known, and
        // refreshController shows the error only if loading has already failed. This lets a view
        // built late match the current load state.
        this.resetController();
        this.refreshController();
        this.mediaView = new NativeMediaView(SdkContext.getInstance().getAppContext());
        // The controller is added after the video view, so it is drawn on top of it.
        this.mediaView.addView(this.videoView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        this.mediaView.addView(this.controllerView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        this.mediaView.setVideoSize(this.videoWidth, this.videoHeight);
        this.mediaView.setViewStatusListener(new MediaViewStatusListener(this));
        this.mediaView.setOnClickListener(new MediaViewClickListener(this));
    }

    private void notifyVideoCached() {
        // Called from both onAdFileReady and setVideoAdListener, so the callback fires when the
        // later of the two arrives. cacheNotified keeps it to a single call.
        if (this.videoAdListener != null && !Utils.isNullOrEmpty(this.videoPath) && !this.cacheNotified) {
            this.cacheNotified = true;
            this.videoAdListener.onVideoCached(this);
        }
    }

    private void onAdFileReady() {
        this.notifyVideoCached();
        // A completed video keeps state 3 and is not reset to paused.
        if (!this.isStateCompleted()) {
            this.setPlayState(2);
        }
        this.resetController();
        if (this.isVisible()) {
            ARMLog.i("KLEVINSDK_nativeAd", "native video ad visible after downloaded, title=" + this.title);
            this.tryPlayVideo();
        } else {
            // When the view is neither visible nor attached, the method returns before any check
            // is scheduled.
            if (!this.attached) {
                return;
            }
            ARMLog.i("KLEVINSDK_nativeAd", "native video ad attached after downloaded, title=" + this.title);
        }
        this.scheduleVisibilityCheck();
        this.scheduleRenderCheck();
    }

    // Policy 1 always plays, policy 0 plays only when the network type is 1.
    private boolean shouldAutoPlay() {
        // paused takes precedence over both forceAutoPlay and the policy. A policy of 2 passes
        // every branch and returns false.
        if (this.paused) {
            return false;
        }
        if (this.forceAutoPlay) {
            return true;
        }
        if (this.autoPlayPolicy == 1) {
            return true;
        }
        boolean autoPlay = false;
        if (this.autoPlayPolicy == 0) {
            autoPlay = NetworkUtils.getNetworkType(SdkContext.getInstance().getAppContext()) == 1;
        }
        return autoPlay;
    }

    final void updateProgress() {
        int position = this.videoView.getCurrentPosition();
        int duration = this.videoView.getDuration();
        // Skips the update while the duration is 0 or negative, which also avoids a division by
        // zero. Multiplying before dividing keeps precision: a position of 7,500 ms in a 30,000 ms
        // video gives 25.
        if (position >= 0 && duration > 0) {
            int percent = position * 100 / duration;
            this.controllerView.setProgress(percent);
            this.reportPlayProgress(position, duration);
            if (this.videoAdListener != null) {
                this.videoAdListener.onProgressUpdate(position, duration);
            }
        }
    }

    @Override
    public void onAdLoadError(int code, String message) {
        ARMLog.e("KLEVINSDK_nativeAd", "handleAdLoadError err:" + code + " msg:" + message);
        // Only records the failure. The error is shown now if the controller exists, or later by
        // createVideoViews.
        this.loadFailed = true;
        this.refreshController();
    }

    @Override
    public void onAdLoaded(String path) {
        // A missing file is handled like a load error. videoPath stays unset, so playVideo and
        // resetController do nothing.
        if (!FileUtils.exists(path)) {
            ARMLog.e("KLEVINSDK_nativeAd", "handleAdLoaded file not exist, url: " + path);
            this.loadFailed = true;
            this.refreshController();
            return;
        }
        this.videoPath = path;
        this.onAdFileReady();
    }

    @Override
    public void reportClose() {
        // Played time is whole seconds from the current position, at least 0, and 0 when no view
        // was built; 12,900 ms gives 12.
        int playedSeconds = this.videoView != null ? Math.max(this.videoView.getCurrentPosition() / 1000, 0) : 0;
        // The values pair with the macro names by index: SKIP_EVENT_TYPE gets 1, AD_SKIP_ACT gets
        // 2, AD_VIDEO_REMAIN gets 0 and PLAY_DURATION gets the seconds.
        TrackReporter.getInstance().reportWithMacros(this.adBean.getClose_track_urls(), Arrays.asList("1", "2", "0", playedSeconds > 0 ? String.valueOf(playedSeconds) : "0"), Arrays.asList("{SKIP_EVENT_TYPE}", "{AD_SKIP_ACT}", "{AD_VIDEO_REMAIN}", "{PLAY_DURATION}"));
    }

    @Override
    public void destroy() {
        super.destroy();
        // Cancels the three scheduled tasks and releases the player. With videoView and videoPath
        // cleared, playVideo does nothing afterwards.
        this.cancelVisibilityCheck();
        this.cancelResume();
        this.cancelRenderCheck();
        this.videoAdListener = null;
        if (this.videoView != null) {
            this.videoView.release();
            this.videoView = null;
        }
        if (this.mediaView != null) {
            this.mediaView.removeAllViews();
            this.mediaView = null;
        }
        this.videoPath = null;
    }

    @Override
    public View getAdView() {
        this.createVideoViews();
        return this.mediaView;
    }

    @Override
    public int getAdViewHeight() {
        return this.videoHeight;
    }

    @Override
    public int getAdViewWidth() {
        return this.videoWidth;
    }

    @Override
    public List<NativeImage> getImageList() {
        return null;
    }

    @Override
    public boolean isMute() {
        // Before the view exists the ad reports itself muted, which matches how createVideoViews
        // starts it.
        if (this.videoView == null) {
            return true;
        }
        return this.videoView.isMuted();
    }

    void setPlayState(int state) {
        this.playState = state;
    }

    // Reports the quarter, half and three-quarter marks once each, as the position passes them.
    private void reportPlayProgress(int position, int duration) {
        // half and threeQuarters are multiples of the floored quarter, so a 10,001 ms video has
        // marks at 2,500, 5,000 and 7,500 ms. A jump past several marks reports each of them, in
        // order, in a single call.
        int quarter = duration / 4;
        int half = quarter * 2;
        int threeQuarters = quarter * 3;
        if (position >= quarter && this.playMark < 1) {
            this.playMark = 1;
            TrackReporter.getInstance().reportEvent(this.adBean.getPlay_track_urls(), "ad_apk_play_one_quarter", "{PLAY_EVENT_TYPE}");
        }
        if (position >= half && this.playMark < 2) {
            this.playMark = 2;
            TrackReporter.getInstance().reportEvent(this.adBean.getPlay_track_urls(), "ad_apk_play_one_half", "{PLAY_EVENT_TYPE}");
        }
        if (position >= threeQuarters && this.playMark < 3) {
            this.playMark = 3;
            TrackReporter.getInstance().reportEvent(this.adBean.getPlay_track_urls(), "ad_apk_play_three_quarter", "{PLAY_EVENT_TYPE}");
        }
    }

    private void refreshController() {
        if (!this.loadFailed) return;
        if (this.controllerView == null) return;
        this.controllerView.hideLoading();
        this.controllerView.showError();
    }

    private boolean isStatePaused() {
        return this.playState == 2;
    }

    final boolean isVisible() {
        // Passes the same arguments as checkVisibility except 0.001 in place of 0.9. Play and
        // pause decisions use this check, not the exposure check.
        return ViewVisibilityUtils.isVisible(SdkContext.getInstance().getAppContext(), this.videoView, 50, 0.001, true);
    }

    final void pauseVideo() {
        // Cancels any pending resume first, even when there is no view. A pause event is sent only
        // when leaving a non-paused state after playback has begun, so repeated pauses report
        // once. A completed video keeps state 3, but the player is still paused.
        this.cancelResume();
        if (this.videoView == null) {
            return;
        }
        if (!this.isStateCompleted()) {
            if (!this.isStatePaused() && this.hasPlayed) {
                TrackReporter.getInstance().reportEvent(this.adBean.getPlay_track_urls(), "ad_apk_play_pause", "{PLAY_EVENT_TYPE}");
            }
            this.setPlayState(2);
        }
        this.videoView.pause();
    }

    private void playVideo() {
        if (this.videoView == null) return;
        if (Utils.isNullOrEmpty(this.videoPath)) return;
        this.setPlayState(1);
        // The data source is set only when the path differs from the one the player holds, so
        // resuming keeps the current position.
        if (!this.videoPath.equals(this.videoView.getVideoPath())) {
            this.videoView.setDataSource(this.videoPath);
        }
        this.videoView.play();
        // The first play reports nothing here, because onPlay in the player listener reports the
        // start; every later play reports a resume.
        if (this.hasPlayed) {
            TrackReporter.getInstance().reportEvent(this.adBean.getPlay_track_urls(), "ad_apk_play_resume", "{PLAY_EVENT_TYPE}");
        }
        this.hasPlayed = true;
        this.scheduleResume();
        // Progress polling starts 500 ms after each play. The controller used below was built
        // together with videoView in createVideoViews.
        UiHandler.postDelayed(new ProgressUpdateTask(this), 500L);
        this.controllerView.hideLoading();
        this.paused = false;
        ARMLog.i("KLEVINSDK_nativeAd", "native video ad play video, title=" + this.title);
    }

    // Reports exposure once the view has stayed mostly visible and wide enough for at least a second.
    final void checkVisibility() {
        if (this.exposureReported) {
            this.cancelRenderCheck();
            return;
        }
        if (this.mediaView == null) return;
        if (this.videoView == null) {
            return;
        }
        if (this.screenSize == null) {
            this.screenSize = DeviceUtils.getScreenSize(SdkContext.getInstance().getAppContext());
        }
        // Only views at least a third of the shorter screen side wide count; on a 1080x2340 screen
        // that means 360 px or more.
        int screenMinSide = Math.min(this.screenSize[0], this.screenSize[1]);
        long now = System.currentTimeMillis();
        if (ViewVisibilityUtils.isVisible(SdkContext.getInstance().getAppContext(), this.videoView, 50, 0.9, true) && this.videoView.getWidth() >= screenMinSide / 3) {
            // The first qualifying check only records a start time, and a later check at least
            // 1,000 ms after it reports. Any failing check resets the timer to 0, so visibility
            // must be continuous: checks at t, t+500 and t+1000 ms report on the third.
            if (this.visibleStartTime > 0L && now - this.visibleStartTime >= 1000L) {
                this.reportExposure();
                this.exposureReported = true;
                this.cancelRenderCheck();
                return;
            } else {
                if (this.visibleStartTime > 0L) return;
                this.visibleStartTime = System.currentTimeMillis();
                return;
            }
        }
        this.visibleStartTime = 0L;
    }

    /**
     * Both this and resumeIfVisible use the loose isVisible check. Resuming still goes through the
     * auto-play rules and leaves a completed video alone.
     */
    final void pauseIfHidden() {
        if (this.isVisible()) return;
        this.pauseVideo();
    }

    final void resumeIfVisible() {
        if (!this.isVisible()) return;
        if (this.isStateCompleted()) return;
        this.tryPlayVideo();
    }

    private boolean isStateCompleted() {
        return this.playState == 3;
    }

    private void resetController() {
        // Needs both a known path and a controller, so it is called from both createVideoViews and
        // onAdFileReady to cover either order.
        if (Utils.isNullOrEmpty(this.videoPath)) return;
        if (this.controllerView == null) return;
        this.controllerView.onVideoReady();
    }

    final void scheduleRenderCheck() {
        // Render checks post after 200 ms, resumes after 1,000 ms and visibility checks after 500
        // ms. Each can be scheduled again only after its cancel method clears the flag.
        if (this.renderCheckScheduled) {
            return;
        }
        this.renderCheckScheduled = true;
        UiHandler.postDelayed(this.renderCheckRunnable, 200L);
    }

    private void scheduleResume() {
        if (this.resumeScheduled) {
            return;
        }
        this.resumeScheduled = true;
        UiHandler.postDelayed(this.resumeRunnable, 1000L);
    }

    final void scheduleVisibilityCheck() {
        if (this.visibilityCheckScheduled) {
            return;
        }
        this.visibilityCheckScheduled = true;
        UiHandler.postDelayed(this.visibilityCheckRunnable, 500L);
    }

    @Override
    public void setAutoPlayPolicy(int policy) {
        // Out-of-range values such as -1 or 3 become 1.
        this.autoPlayPolicy = policy < 0 || policy > 2 ? 1 : policy;
    }

    @Override
    public void setMute(boolean mute) {
        // Has no effect before the view exists; createVideoViews mutes the new view itself.
        if (this.videoView == null) return;
        if (mute) {
            this.videoView.mute();
            return;
        }
        this.videoView.unmute();
    }

    @Override
    public void setVideoAdListener(NativeAd.VideoAdListener videoAdListener) {
        this.videoAdListener = videoAdListener;
        // Setting the listener after the file is ready still delivers onVideoCached once.
        this.notifyVideoCached();
    }

    final void cancelRenderCheck() {
        UiHandler.removeCallbacks(this.renderCheckRunnable);
        this.renderCheckScheduled = false;
    }

    final void cancelResume() {
        UiHandler.removeCallbacks(this.resumeRunnable);
        this.resumeScheduled = false;
    }

    final void cancelVisibilityCheck() {
        UiHandler.removeCallbacks(this.visibilityCheckRunnable);
        this.visibilityCheckScheduled = false;
    }

    final void tryPlayVideo() {
        // When auto-play is refused, only a play button is shown and the play state is left
        // unchanged.
        if (this.shouldAutoPlay()) {
            this.playVideo();
            return;
        }
        if (this.controllerView == null) return;
        this.controllerView.showPlayButton();
    }

}
