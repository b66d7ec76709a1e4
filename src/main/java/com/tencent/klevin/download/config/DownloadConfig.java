/*
 * Bundles the executor, network monitor, status listener and DNS resolver that one download
 * manager builds and hands to all its runners. Each is fixed at construction and only read
 * afterwards.
 */
package com.tencent.klevin.download.config;

import com.tencent.klevin.download.dns.HttpDnsResolver;
import com.tencent.klevin.download.runner.DownloadStateListener;
import com.tencent.klevin.network.NetworkStatusProvider;
import com.tencent.klevin.utils.TaskExecutor;

/**
 * What every runner of one download manager shares.
 */
public class DownloadConfig {
    private final TaskExecutor executor;
    /**
     * DownloadManager passes a NetworkMonitor built on the app context.
     */
    private final NetworkStatusProvider networkMonitor;
    /**
     * DownloadManager passes the CallbackDispatcher singleton, through which runner status changes
     * reach the registered DownloadListeners.
     */
    private final DownloadStateListener stateListener;
    private final HttpDnsResolver httpDnsResolver;

    public DownloadConfig(TaskExecutor executor, NetworkStatusProvider networkMonitor,
                          DownloadStateListener stateListener, HttpDnsResolver httpDnsResolver) {
        this.executor = executor;
        this.networkMonitor = networkMonitor;
        this.stateListener = stateListener;
        this.httpDnsResolver = httpDnsResolver;
    }

    public TaskExecutor getExecutor() {
        return executor;
    }

    public NetworkStatusProvider getNetworkMonitor() {
        return networkMonitor;
    }

    public DownloadStateListener getStateListener() {
        return stateListener;
    }

    public HttpDnsResolver getHttpDnsResolver() {
        return httpDnsResolver;
    }
}
