package com.tencent.klevin.network;

import android.text.TextUtils;

import com.tencent.klevin.b.c.B;
import com.tencent.klevin.b.c.H;
import com.tencent.klevin.b.c.L;
import com.tencent.klevin.b.c.N;
import com.tencent.klevin.b.c.O;
import com.tencent.klevin.b.c.i;
import com.tencent.klevin.util.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class HttpRequestImpl implements HttpRequest {

    private static class HttpResponseImpl implements HttpResponse {

        private final String url;
        private final O body;

        private final Map<String, List<String>> headers = new HashMap<>();

        HttpResponseImpl(String url, O body) {
            this.url = url;
            this.body = body;
            // Header names are copied as given; getHeader lowercases its key, so lookups only
            // match names stored in lowercase.
            headers.putAll(this.body.q().c());
        }

        @Override
        public String getRedirectUrl() {
            // A relative Location is resolved against the request URL; absolute or missing values
            // pass through unchanged.
            return Utils.resolveUrl(url, getHeader("Location"));
        }

        @Override
        public String getHeader(String key) {
            List<String> list = headers.get(key.toLowerCase());
            if (list != null && !list.isEmpty()) {
                return list.get(0);
            }
            return null;
        }

        @Override
        public InputStream getBodyStream() throws IOException {
            // A response without a body is reported as an IOException rather than a null stream.
            if (body.l() == null) {
                throw new IOException("body is empty");
            }
            return body.l().l();
        }

        @Override
        public int getStatusCode() {
            return body.o();
        }

        @Override
        public Map<String, List<String>> getHeaders() {
            return headers;
        }
    }

    private final Map<String, String> requestHeaders = new HashMap<>();

    /**
     * -1 marks a timeout as unset, which leaves the client's default.
     */
    private int connectTimeout = -1;

    private int readTimeout = -1;
    private String url;
    private String method = "GET";
    private i call;
    private String userAgent;


    @Override
    public void cancel() {
        if (call != null) {
            call.cancel();
        }
    }

    @Override
    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public void setReferer(String referer) {
        if (!TextUtils.isEmpty(referer)) {
            requestHeaders.put("Referer", referer);
        }
    }

    @Override
    public void setCookie(String cookie) {
        if (!TextUtils.isEmpty(cookie)) {
            requestHeaders.put("Cookie", cookie);
        }
    }

    @Override
    public void setConnectTimeout(int ms) {
        this.connectTimeout = ms;
    }

    @Override
    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    @Override
    public void setMethod(String method) {
        if (!TextUtils.isEmpty(method)) {
            this.method = method;
        }
    }

    @Override
    public void addHeader(String key, String value) {
        if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
            requestHeaders.put(key, value);
        }
    }

    @Override
    public void setReadTimeout(int ms) {
        this.readTimeout = ms;
    }

    @Override
    public String getCookie() {
        return requestHeaders.get("Cookie");
    }

    @Override
    public Map<String, String> getRequestHeaders() {
        // Returns a copy, so callers cannot change the headers that will be sent.
        return new HashMap<>(requestHeaders);
    }

    @Override
    public void removeHeader(String key) {
        requestHeaders.remove(key);
    }

    @Override
    public HttpResponse execute() {
        if (!TextUtils.isEmpty(userAgent)) {
            requestHeaders.put("User-Agent", userAgent);
        }
        L.a_2 builder = new L.a_2();
        builder.b(url).a(B.a(requestHeaders));
        // Method names are matched case-sensitively; anything other than "POST" or "HEAD" is sent
        // as the default branch.
        if ("POST".equals(method)) {
            builder.a((N) null);
        } else if ("HEAD".equals(method)) {
            builder.c();
        } else {
            builder.b();
        }
        L request = builder.a();
        // Kept so cancel can abort a request still in flight; before execute, cancel does nothing.
        call = H.a(request, connectTimeout, readTimeout);
        O response = call.execute();
        // The original URL is kept, not any final URL, so redirect resolution is relative to what
        // was requested.
        return new HttpResponseImpl(url, response);
    }
}
