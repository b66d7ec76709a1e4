// Stand-in for the HTTP client repackaged in the SDK (the client); hands on to one OkHttpClient,
// which leaves redirects to its callers.
package com.tencent.klevin.b.c;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

public final class H {
    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .followRedirects(false)
            .followSslRedirects(false)
            .build();

    /** A timeout of 0 or less keeps the client's default. */
    public static i a(L request, int connectTimeout, int readTimeout) {
        OkHttpClient.Builder client = CLIENT.newBuilder();
        if (connectTimeout > 0) {
            client.connectTimeout(connectTimeout, TimeUnit.MILLISECONDS);
        }
        if (readTimeout > 0) {
            client.readTimeout(readTimeout, TimeUnit.MILLISECONDS);
        }
        return new i(client.build().newCall(request.request));
    }
}
