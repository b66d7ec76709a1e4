package com.tencent.klevin.core.config;

/**
 * The SDK's ad settings.
 */
public class AdConfig {
    private static final AdConfig INSTANCE = new AdConfig();

    /** An ad served longer ago than this is expired. */
    private static final long AD_EXPIRE_SECONDS = 30 * 60;

    public static AdConfig getInstance() {
        return INSTANCE;
    }

    /**
     * In seconds, not ms: 30 * 60 = 1800, which is half an hour.
     */
    public long getAdExpireSeconds() {
        return AD_EXPIRE_SECONDS;
    }
}
