/*
 * Builds and runs one blocking OkHttp call from settings gathered through setters. Headers go into
 * a map, and the method and timeouts into fields. execute turns them into a Request on a per-call
 * client derived from the shared CLIENT, which does not follow redirects. The call is stored so
 * cancel can abort it, and the result is wrapped in HttpResponseImpl, which copies the response
 * headers for lookup and resolves a Location header against the requested URL.
 */
package com.tencent.klevin.network;

import android.text.TextUtils;

import com.tencent.klevin.util.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

final class HttpRequestImpl implements HttpRequest {

    /**
     * Exposes the status, headers and body of one OkHttp Response; nothing here closes the
     * response, so releasing it is left to whoever reads the body stream.
     */
    private static class HttpResponseImpl implements HttpResponse {

        private final String url;
        private final Response response;

        private final Map<String, List<String>> headers = new HashMap<>();

        HttpResponseImpl(String url, Response response) {
            this.url = url;
            this.response = response;
            // OkHttp gives the header names in lower case, as getHeader looks its key up.
            headers.putAll(this.response.headers().toMultimap());
        }

        @Override
        public String getRedirectUrl() {
            return Utils.resolveUrl(url, getHeader("Location"));
        }

        @Override
        public String getHeader(String key) {
            // Only the first value of a repeated header is returned; the key is lower-cased to
            // match the stored names, so "Location" and "location" find the same entry.
            List<String> list = headers.get(key.toLowerCase());
            if (list != null && !list.isEmpty()) {
                return list.get(0);
            }
            return null;
        }

        @Override
        public InputStream getBodyStream() throws IOException {
            if (response.body() == null) {
                throw new IOException("body is empty");
            }
            return response.body().byteStream();
        }

        @Override
        public int getStatusCode() {
            return response.code();
        }

        @Override
        public Map<String, List<String>> getHeaders() {
            return headers;
        }
    }

    /** One client for all requests; redirects are left to the caller. */
    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .followRedirects(false)
            .followSslRedirects(false)
            .build();

    private final Map<String, String> requestHeaders = new HashMap<>();

    /**
     * -1 marks a timeout as unset, which leaves the client's default.
     */
    private int connectTimeout = -1;

    private int readTimeout = -1;
    private String url;
    private String method = "GET";
    /**
     * Holds the call from the latest execute so cancel can reach it; before any execute, cancel
     * does nothing.
     */
    private Call call;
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
        // Empty values are ignored rather than clearing an earlier header, here and in setCookie
        // and addHeader; removeHeader is the way to drop one.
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
        // Returns a copy, so changes made by the caller don't reach the request.
        return new HashMap<>(requestHeaders);
    }

    @Override
    public void removeHeader(String key) {
        requestHeaders.remove(key);
    }

    @Override
    public HttpResponse execute() {
        // The User-Agent is written into the header map itself, so it stays for later executes and
        // shows in getRequestHeaders afterwards.
        if (!TextUtils.isEmpty(userAgent)) {
            requestHeaders.put("User-Agent", userAgent);
        }
        Request.Builder builder = new Request.Builder();
        builder.url(url).headers(Headers.of(requestHeaders));
        // Matching is case-sensitive and only POST and HEAD are special: POST sends an empty body,
        // and any other value, such as "post" or "PUT", goes out as GET.
        if ("POST".equals(method)) {
            builder.post(RequestBody.create(new byte[0]));
        } else if ("HEAD".equals(method)) {
            builder.head();
        } else {
            builder.get();
        }
        Request request = builder.build();
        // Timeouts are set on a client derived for this call only, so the shared client keeps its
        // defaults; zero or negative values, including the unset -1, leave the default in place.
        OkHttpClient.Builder client = CLIENT.newBuilder();
        if (connectTimeout > 0) {
            client.connectTimeout(connectTimeout, TimeUnit.MILLISECONDS);
        }
        if (readTimeout > 0) {
            client.readTimeout(readTimeout, TimeUnit.MILLISECONDS);
        }
        call = client.build().newCall(request);
        Response response;
        try {
            // Blocks until the response headers arrive; an I/O failure or a cancel surfaces as a
            // RuntimeException wrapping the IOException instead of a checked exception.
            response = call.execute();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return new HttpResponseImpl(url, response);
    }
}
