/*
 * Pairs one Sspservice.Ad with the requestId of the response it came from, and exposes the ad's
 * markup and tracking URL arrays through getters.
 */
package com.tencent.klevin.ads.bean;

import com.tencent.klevin.protocol.sspservice.nano.Sspservice;

/**
 * One ad of a response, with the response's request id.
 */
public class AdBean {
    private final String requestId;
    private final Sspservice.Ad ad;

    public AdBean(Sspservice.SspResponse response, Sspservice.Ad ad) {
        // A null response leaves requestId null.
        this.requestId = response != null ? response.requestId : null;
        // A null ad becomes an empty Ad, so getters never dereference null ad; its fields, arrays
        // included, may still be null.
        this.ad = ad != null ? ad : new Sspservice.Ad();
    }

    public String getRequestId() {
        return requestId;
    }

    public Sspservice.Adm getAdm() {
        return ad.adm;
    }

    public String getDownload_url() {
        // adm may be absent, and then the download URL is null instead of throwing.
        return ad.adm != null ? ad.adm.downloadUrl : null;
    }

    public String[] getClick_track_urls() {
        return ad.clickTrackUrls;
    }

    public String[] getImp_track_urls() {
        return ad.impTrackUrls;
    }

    public String[] getPlay_track_urls() {
        return ad.playTrackUrls;
    }

    public String[] getClose_track_urls() {
        return ad.closeTrackUrls;
    }
}
