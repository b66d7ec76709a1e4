/*
 * Which networks a download may run on: WIFI, or ALL_NETWORK.
 */
package com.tencent.klevin.download.runner;

public enum NetworkPolicy {
    WIFI, ALL_NETWORK
}
