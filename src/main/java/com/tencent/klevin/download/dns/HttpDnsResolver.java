package com.tencent.klevin.download.dns;

import java.net.InetAddress;

/**
 * Finds an address for a host whose name failed to resolve or connect. The SDK's own HTTP DNS
 * service is an ad service and is not rebuilt: this asks the system resolver.
 */
public class HttpDnsResolver {
    /**
     * Returns the first address the system resolver finds, as text, or null if resolving throws.
     */
    public String resolve(String host) {
        try {
            return InetAddress.getByName(host).getHostAddress();
        } catch (Exception e) {
            return null;
        }
    }
}
