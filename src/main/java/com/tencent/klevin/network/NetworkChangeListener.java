/*
 * Callback that receives the network type after a connectivity change.
 */
package com.tencent.klevin.network;

public interface NetworkChangeListener {
    void onNetworkChanged(NetworkType type);
}
