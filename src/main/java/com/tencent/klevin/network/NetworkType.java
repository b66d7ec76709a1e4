/*
 * The kinds of network connection, including none and not known.
 */
package com.tencent.klevin.network;

public enum NetworkType {
    WIFI, MOBILE, NO_NETWORK, UNKNOWN
}
