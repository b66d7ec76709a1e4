package com.tencent.klevin.listener;

/**
 * Told how loading an ad's media ended: with the path of the cached file, or with an error.
 */
public interface AdLoadListener<T> {
    /**
     * path is the local file of the loaded media.
     */
    void onAdLoaded(T ad, String path);

    void onAdLoadError(int code, String message);
}
