// Stand-in for the HTTP client repackaged in the SDK (the client); hands on to one OkHttpClient,
// which leaves redirects to its callers.
package com.tencent.klevin.b.c;

import okhttp3.OkHttpClient;

public final class H {
    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .followRedirects(false)
            .followSslRedirects(false)
            .build();

    public static i a(L request) {
        return new i(CLIENT.newCall(request.request));
    }
}
