/*
 * Reports the current network kind and a description, and accepts change listeners.
 */
package com.tencent.klevin.network;

public interface NetworkStatusProvider {
    NetworkType getNetworkType();

    void addListener(NetworkChangeListener listener);

    String getNetworkDescription();
}
