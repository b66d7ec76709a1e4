package com.tencent.klevin.ads.nativ.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tencent.klevin.base.log.ARMLog;
import com.tencent.klevin.util.Utils;
import com.tencent.klevin.utils.TaskExecutor;
import com.tencent.klevin.utils.UiHandler;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Drawn over the video: the cover image, a loading spinner, a play button, an error text and a
 * progress bar. Only the play button takes taps; others go on to the views below.
 */
public class VideoControllerView extends FrameLayout {

    public interface ControllerListener {
        /** The user tapped the play button (also shown again after the end, to replay). */
        void onPlayClick();
    }

    private final ImageView coverView;
    private final ProgressBar loadingView;
    private final ImageView playButton;
    private final TextView errorView;
    private final ProgressBar progressBar;
    private ControllerListener controllerListener;

    public VideoControllerView(Context context) {
        super(context);
        coverView = new ImageView(context);
        coverView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // -1 is MATCH_PARENT and -2 is WRAP_CONTENT: the cover fills the view, and the other views
        // wrap and sit centred.
        addView(coverView, -1, -1);
        loadingView = new ProgressBar(context);
        loadingView.setVisibility(GONE);
        addView(loadingView, new LayoutParams(-2, -2, Gravity.CENTER));
        playButton = new ImageView(context);
        playButton.setImageResource(android.R.drawable.ic_media_play);
        playButton.setVisibility(GONE);
        playButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hidden before the listener runs, so a listener that shows it again is not
                // undone.
                playButton.setVisibility(GONE);
                if (controllerListener != null) {
                    controllerListener.onPlayClick();
                }
            }
        });
        addView(playButton, new LayoutParams(-2, -2, Gravity.CENTER));
        errorView = new TextView(context);
        errorView.setText("Video failed to load");
        errorView.setTextColor(Color.WHITE);
        errorView.setVisibility(GONE);
        addView(errorView, new LayoutParams(-2, -2, Gravity.CENTER));
        // Horizontal style so that setProgress draws a bar. The default ProgressBar is an
        // indeterminate spinner.
        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        // Takes a percentage. For example, 2500 ms of a 10000 ms video is 25.
        progressBar.setMax(100);
        // Added last, so it is drawn above the cover along the bottom.
        addView(progressBar, new LayoutParams(-1, -2, Gravity.BOTTOM));
    }

    public void setControllerListener(ControllerListener listener) {
        this.controllerListener = listener;
    }

    /** Mode 0 shows the progress bar along the bottom; any other mode hides it. */
    public void setControlMode(int mode) {
        progressBar.setVisibility(mode == 0 ? VISIBLE : GONE);
    }

    /** Fetches the cover image off the main thread and shows it once decoded. */
    public void setCoverUrl(final String url) {
        // With no URL the cover stays empty.
        if (Utils.isNullOrEmpty(url)) {
            return;
        }
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = fetchBitmap(url);
                if (bitmap != null) {
                    // The bitmap is handed to the UI handler with no delay, since views are
                    // touched only there.
                    UiHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            coverView.setImageBitmap(bitmap);
                        }
                    }, 0L);
                }
            }
        });
    }

    private static Bitmap fetchBitmap(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // 10 s each for connect and read, so a stalled host ends the fetch instead of holding
            // an executor thread.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            InputStream in = connection.getInputStream();
            try {
                // decodeStream returns null for data it cannot decode, and then no cover is set.
                return BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            ARMLog.e("KLEVINSDK_nativeAd", "cover load failed: " + url + " " + e);
            return null;
        } finally {
            if (connection != null) {
                // The connection is released whether or not the read succeeded.
                connection.disconnect();
            }
        }
    }

    public void showLoading() {
        loadingView.setVisibility(VISIBLE);
        playButton.setVisibility(GONE);
        errorView.setVisibility(GONE);
    }

    /** The video is starting: the spinner, the cover and the play button give way to it. */
    public void hideLoading() {
        loadingView.setVisibility(GONE);
        // The cover stays hidden until onPlayComplete shows it again.
        coverView.setVisibility(GONE);
        playButton.setVisibility(GONE);
    }

    public void showError() {
        loadingView.setVisibility(GONE);
        playButton.setVisibility(GONE);
        errorView.setVisibility(VISIBLE);
    }

    public void showPlayButton() {
        loadingView.setVisibility(GONE);
        errorView.setVisibility(GONE);
        playButton.setVisibility(VISIBLE);
    }

    /** The file is ready: the spinner and any error go; the cover stays until playback. */
    public void onVideoReady() {
        loadingView.setVisibility(GONE);
        errorView.setVisibility(GONE);
    }

    public void setProgress(int percent) {
        progressBar.setProgress(percent);
    }

    /** At the end the cover comes back (the play button over it replays). */
    public void onPlayComplete() {
        // Only the cover returns. The play button appears only through showPlayButton.
        coverView.setVisibility(VISIBLE);
    }
}
