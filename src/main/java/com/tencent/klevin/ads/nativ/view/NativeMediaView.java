/*
 * A FrameLayout that, once given a video size, takes its width from the parent and derives its
 * height from the video's aspect ratio. It forwards window attach, detach and visibility changes
 * to an optional ViewStatusListener. Until a positive width and height are set, or when the parent
 * leaves the width unspecified, it measures like a plain FrameLayout.
 */
package com.tencent.klevin.ads.nativ.view;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * Holds a native ad's video and controller views, sized to the video's aspect ratio, and reports
 * its attach, detach and window visibility to a ViewStatusListener.
 */
public class NativeMediaView extends FrameLayout {

    public interface ViewStatusListener {
        void onAttachedToWindow();

        void onDetachedFromWindow();

        void onWindowVisibilityChanged(int visibility);
    }

    /**
     * Both stay 0 until setVideoSize; while either is 0, measuring is left to FrameLayout.
     */
    private int videoWidth;
    private int videoHeight;
    private ViewStatusListener viewStatusListener;

    public NativeMediaView(Context context) {
        super(context);
    }

    public void setVideoSize(int width, int height) {
        this.videoWidth = width;
        this.videoHeight = height;
        // Asks for a new measure so the new ratio takes effect.
        requestLayout();
    }

    public void setViewStatusListener(ViewStatusListener listener) {
        this.viewStatusListener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // An UNSPECIFIED width has no usable size to scale from.
        if (videoWidth > 0 && videoHeight > 0 && MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
            // Computed in long to avoid int overflow: width 1080 with a 1920x1080 video gives
            // 1080*1080/1920 = 607, truncated.
            heightMeasureSpec = MeasureSpec.makeMeasureSpec((int) ((long) width * videoHeight / videoWidth), MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onAttachedToWindow() {
        // super runs first, so the view is attached before the listener reacts.
        super.onAttachedToWindow();
        if (viewStatusListener != null) {
            viewStatusListener.onAttachedToWindow();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (viewStatusListener != null) {
            viewStatusListener.onDetachedFromWindow();
        }
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        if (viewStatusListener != null) {
            viewStatusListener.onWindowVisibilityChanged(visibility);
        }
    }
}
