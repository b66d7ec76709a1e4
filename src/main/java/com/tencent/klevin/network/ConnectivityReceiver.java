/*
 * Forwards every broadcast it receives to the NetworkMonitor given at construction, which checks
 * the action and decides whether anything changed.
 */
package com.tencent.klevin.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class ConnectivityReceiver extends BroadcastReceiver {

    final NetworkMonitor monitor;

    ConnectivityReceiver(NetworkMonitor monitor) {
        this.monitor = monitor;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        monitor.onConnectivityChanged(intent);
    }
}
