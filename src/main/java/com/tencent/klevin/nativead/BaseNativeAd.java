/*
 * Holds the state shared by native ad formats: the parsed ad data, the slot position sent with
 * event reports, the display text read from an optional icard JSON object, and the download
 * status. Subclasses handle loading and close reporting. This class attaches click and dislike
 * listeners to publisher views, reports exposure after an expiry check, and starts or opens the
 * advertised app according to downloadStatus. setDownloadListener registers a state listener with
 * the shared download manager, and destroy removes it and drops the listener references.
 */
package com.tencent.klevin.nativead;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;

import com.tencent.klevin.R;
import com.tencent.klevin.SdkContext;
import com.tencent.klevin.ads.ad.AppDownloadListener;
import com.tencent.klevin.ads.ad.NativeAd;
import com.tencent.klevin.ads.ad.NativeAdRequest;
import com.tencent.klevin.ads.bean.AdBean;
import com.tencent.klevin.base.log.ARMLog;
import com.tencent.klevin.core.config.AdConfig;
import com.tencent.klevin.core.report.EventReporter;
import com.tencent.klevin.download.ApkDownloadManager;
import com.tencent.klevin.download.DownloadStateListener;
import com.tencent.klevin.download.DownloadStatus;
import com.tencent.klevin.listener.AdLoadListener;
import com.tencent.klevin.protocol.sspservice.nano.Sspservice;
import com.tencent.klevin.utils.DownloadUtils;
import com.tencent.klevin.utils.PackageUtils;
import com.tencent.klevin.utils.TaskExecutor;
import com.tencent.klevin.utils.TrackReporter;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseNativeAd
extends NativeAd {
    protected AdBean adBean;
    protected Sspservice.Adm adm;
    /**
     * There is one instance per ad, so the same object that setDownloadListener adds is the one
     * destroy removes.
     */
    private final DownloadStateListener downloadStateListener = new AdDownloadStateListener(this);
    protected String icon;
    boolean pendingDownload;
    /**
     * Starts empty. The constructor fills adCount and posId only when a request is given, and the
     * object is passed to the EventReporter calls for both clicks and exposure.
     */
    protected Sspservice.Position position = new Sspservice.Position();
    protected int mediaMode;
    protected String description;
    protected String title;
    AppDownloadListener downloadListener;
    /**
     * Starts at NONE, which handleDownloadClick treats as a state from which a download should
     * start.
     */
    DownloadStatus downloadStatus = DownloadStatus.NONE;
    protected NativeAd.AdInteractionListener adInteractionListener;
    public AdLoadListener<NativeAd> loadListener;
    protected String downloadButtonLabel;

    public BaseNativeAd(Sspservice.SspResponse sspResponse, NativeAdRequest nativeAdRequest, Sspservice.Ad ad, String loadId, JSONObject json) {
        this.adBean = new AdBean(sspResponse, ad);
        if (nativeAdRequest != null) {
            this.position.adCount = nativeAdRequest.getAdCount();
            this.position.posId = nativeAdRequest.getPosId();
        }
        if (ad != null) {
            this.adm = ad.adm;
        }
        this.loadListener = new NativeAdLoadListener(this, loadId);
        if (json != null) {
            try {
                // All four card keys are read with getString, which throws when a key is missing.
                // The fields are assigned only after all four reads succeed, so a card missing any
                // one key leaves every field null.
                if (json.has("icard")) {
                    JSONObject card = json.getJSONObject("icard");
                    String cardTitle = card.getString("title");
                    String cardDescription = card.getString("desc");
                    String cardIcon = card.getString("icon");
                    String cardButtonLabel = card.getString("btn_label");
                    this.icon = cardIcon;
                    this.title = cardTitle;
                    this.description = cardDescription;
                    this.downloadButtonLabel = cardButtonLabel;
                }
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    // Starts the download unless the app is already installed, in which case it is opened.
    void handleDownloadClick(Activity activity) {
        DownloadStatus status = this.downloadStatus;
        // NONE, COMPLETE, PAUSE, FAILED and PROGRESS lead to startDownload. INSTALLED opens the
        // package named in the ad data. Any other status does nothing.
        if (status != DownloadStatus.NONE && status != DownloadStatus.COMPLETE && status != DownloadStatus.PAUSE && status != DownloadStatus.FAILED && status != DownloadStatus.PROGRESS) {
            if (status == DownloadStatus.INSTALLED) {
                PackageUtils.openApp(SdkContext.getInstance().getAppContext(), this.adBean.getAdm().packageName);
            }
        } else {
            DownloadUtils.startDownload(activity, this.adBean.getDownload_url(), this.adBean);
        }
    }

    protected boolean isExpired() {
        // Compares whole seconds since adm.timestamp, taken as epoch milliseconds, with the
        // configured limit; integer division floors the result. With a 1800-second limit, an age
        // of 1,799,999 ms gives 1799 and is not expired, while 1,800,000 ms gives 1800 and is
        // expired. An ad with no adm never expires.
        return this.adm != null && (System.currentTimeMillis() - this.adm.timestamp) / 1000L >= AdConfig.getInstance().getAdExpireSeconds();
    }

    public abstract void onAdLoadError(int code, String message);

    public abstract void onAdLoaded(String path);

    public abstract void reportClose();

    /**
     * An expired ad reports nothing and skips onAdShow. Otherwise the impression URLs go first,
     * then the show_success event, then the listener.
     */
    protected void reportExposure() {
        if (this.isExpired()) {
            ARMLog.i("KLEVINSDK_nativeAd", "doReportExposureEvent, expire");
            return;
        }
        TrackReporter.getInstance().reportEvent(this.adBean.getImp_track_urls(), "ad_imp", "{IMP_EVENT_TYPE}");
        EventReporter.report("NativeAD", this.adBean.getRequestId(), "show_success", 0, "", "", 0, "", "success", this.position, 0);
        NativeAd.AdInteractionListener listener = this.adInteractionListener;
        if (listener != null) {
            listener.onAdShow(this);
        }
    }

    @Override
    public void destroy() {
        // Views that already received click listeners keep them; this only stops callbacks and
        // download-state updates.
        this.adInteractionListener = null;
        ApkDownloadManager.getInstance().removeStateListener(this.downloadStateListener);
        this.downloadListener = null;
    }

    @Override
    public Bitmap getAdLogo() {
        // Decodes the bundled logo resource on every call instead of caching the Bitmap.
        return BitmapFactory.decodeResource(SdkContext.getInstance().getAppContext().getResources(), R.mipmap.klevin_logo);
    }

    @Override
    public String getDescription() {
        return this.description;
    }

    @Override
    public String getDownloadButtonLabel() {
        return this.downloadButtonLabel;
    }

    @Override
    public String getIcon() {
        return this.icon;
    }

    @Override
    public int getMediaMode() {
        return this.mediaMode;
    }

    @Override
    public String getTitle() {
        return this.title;
    }

    @Override
    public void registerAdDislikeViews(List<View> list, NativeAd.AdDislikeListener adDislikeListener) {
        // Each view gets its own DislikeClickListener. A null or empty list is ignored.
        if (list != null && !list.isEmpty()) {
            for (View view : list) {
                view.setOnClickListener(new DislikeClickListener(this, adDislikeListener));
            }
        }
    }

    @Override
    public void registerAdInteractionViews(Activity activity, View view, List<View> views, NativeAd.AdInteractionListener listener) {
        // The listener is stored even when views is null or empty, so reportExposure can still
        // reach it. The view argument is not used.
        this.adInteractionListener = listener;
        if (views != null && !views.isEmpty()) {
            for (View clickView : views) {
                clickView.setOnClickListener(new AdClickListener(this, activity));
            }
        }
    }

    @Override
    public void setDownloadListener(AppDownloadListener appDownloadListener) {
        this.downloadListener = appDownloadListener;
        // Registers the state listener on every call, then runs DownloadStatusCheckTask on the
        // executor.
        ApkDownloadManager.getInstance().addStateListener(this.downloadStateListener);
        TaskExecutor.getInstance().execute(new DownloadStatusCheckTask(this));
    }

}
