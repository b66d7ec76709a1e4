/*
 * Tracks whether the device is on Wi-Fi, on another connection or offline, and tells registered
 * listeners when that changes. The constructor reads the starting type and registers a
 * ConnectivityReceiver with the given context, which hands each broadcast to
 * onConnectivityChanged. That method recomputes the type and notifies listeners only when it
 * differs from the cached currentType. getNetworkDescription builds its text from that cached type
 * rather than from a fresh query.
 */
package com.tencent.klevin.network;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 网络连接状态的变化监听
 */
public class NetworkMonitor implements NetworkStatusProvider {

    private final Context context;
    private ConnectivityManager connectivityManager;
    private NetworkType currentType;
    private final List<NetworkChangeListener> listeners = new ArrayList<NetworkChangeListener>();

    public NetworkMonitor(Context context) {
        this.context = context;
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        currentType = getNetworkType();
        IntentFilter intentFilter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
        context.registerReceiver(new ConnectivityReceiver(this), intentFilter);
    }

    void onConnectivityChanged(Intent intent) {
        if (intent != null && "android.net.conn.CONNECTIVITY_CHANGE".equals(intent.getAction())) {
            NetworkType networkType = getNetworkType();
            // currentType is updated only after every listener has run, so a listener that calls
            // getNetworkDescription still sees the previous type.
            if (networkType != currentType) {
                synchronized (listeners) {
                    for (NetworkChangeListener listener : listeners) {
                        listener.onNetworkChanged(networkType);
                    }
                }
                currentType = networkType;
            }
        }
    }


    @Override
    public NetworkType getNetworkType() {
        if (connectivityManager == null) {
            return NetworkType.UNKNOWN;
        }
        try {
            NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
            if (activeNetwork != null && activeNetwork.isConnected()) {
                // Any connected type other than Wi-Fi, such as Ethernet, is reported as MOBILE; a
                // lookup failure gives UNKNOWN rather than NO_NETWORK.
                if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                    return NetworkType.WIFI;
                } else {
                    return NetworkType.MOBILE;
                }
            }
            return NetworkType.NO_NETWORK;
        } catch (Exception e) {
            e.printStackTrace();
            return NetworkType.UNKNOWN;
        }
    }

    @Override
    public void addListener(NetworkChangeListener listener) {
        synchronized (listeners) {
            // A listener already present by equals is not added twice, so it is called only once
            // per change.
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    @Override
    public String getNetworkDescription() {
        String networkName;
        if (currentType == NetworkType.WIFI) {
            networkName = NetworkInfoUtils.getWifiInfo(context);
        } else {
            networkName = NetworkInfoUtils.getMobileInfo(context);
        }
        // Joins the type, network name, network details and device details with underscores and
        // ends the string with '#'.
        return currentType + "_" + networkName + "_"
                + NetworkInfoUtils.getNetworkDetails(context) + "_"
                + NetworkInfoUtils.getDeviceDetails(context) + '#';
    }
}
