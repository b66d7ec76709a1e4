// Stand-in for the HTTP client repackaged in the SDK (its headers); hands on to OkHttp's Headers.
package com.tencent.klevin.b.c;

import java.util.List;
import java.util.Map;

import okhttp3.Headers;

public final class B {
    final Headers headers;

    B(Headers headers) {
        this.headers = headers;
    }

    public static B a(Map<String, String> map) {
        return new B(Headers.of(map));
    }

    /** Name to values, names in lower case. */
    public Map<String, List<String>> c() {
        return headers.toMultimap();
    }
}
