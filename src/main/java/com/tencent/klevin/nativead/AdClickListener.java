/*
 * Handles a click on a view registered through registerAdInteractionViews. It sends the ad's click
 * tracking URLs, logs a click_ad event with the request id and slot position, starts or opens the
 * app through handleDownloadClick, and then notifies the publisher's interaction listener.
 */
package com.tencent.klevin.nativead;

import android.app.Activity;
import android.view.View;

import com.tencent.klevin.ads.ad.NativeAd;
import com.tencent.klevin.core.report.EventReporter;
import com.tencent.klevin.utils.TrackReporter;

class AdClickListener
implements View.OnClickListener {
    final BaseNativeAd owner;
    final Activity activity;

    AdClickListener(BaseNativeAd baseNativeAd, Activity activity) {
        this.owner = baseNativeAd;
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        TrackReporter.getInstance().reportEvent(this.owner.adBean.getClick_track_urls(), "ad_click", "{CLICK_EVENT_TYPE}");
        EventReporter.report("NativeAD", this.owner.adBean.getRequestId(), "click_ad", 0, "", "", 0, "", "success", this.owner.position, 0);
        this.owner.handleDownloadClick(this.activity);
        // destroy sets this listener to null, so a later click still reports and downloads but
        // notifies nobody.
        NativeAd.AdInteractionListener listener = this.owner.adInteractionListener;
        if (listener != null) {
            listener.onAdClick(this.owner, view);
        }
    }
}
