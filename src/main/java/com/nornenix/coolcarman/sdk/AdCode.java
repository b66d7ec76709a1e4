package com.nornenix.coolcarman.sdk;

/**
 * Codes under which ad events reach the page through MainActivity.jsEvent.
 */
public class AdCode {
    /**
     * The page's onAdEvent receives this value as is, so renaming the value changes what the page
     * sees.
     */
    public static final String RewardVideoAd = "RewardVideoAd";
}
