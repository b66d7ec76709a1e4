package com.tencent.klevin.ads.ad;

/**
 * What the caller asked for: the ad position and how many ads.
 */
public class NativeAdRequest {
    private final long posId;
    private final int adCount;

    public NativeAdRequest(long posId, int adCount) {
        this.posId = posId;
        // Taken as given. Neither value is range-checked here.
        this.adCount = adCount;
    }

    public long getPosId() {
        return posId;
    }

    public int getAdCount() {
        return adCount;
    }
}
