package com.tencent.klevin.network;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

/**
 * One HTTP request, GET unless set otherwise. execute blocks: call it off the main thread.
 * Redirects are not followed: a caller follows getRedirectUrl itself.
 */
public interface HttpRequest {

    /**
     * A new request each call, never shared; set it up before execute.
     */
    static HttpRequest create() {
        return new HttpRequestImpl();
    }

    void cancel();

    void setUrl(String url);

    void setReferer(String referer);

    void setCookie(String cookie);

    void setConnectTimeout(int ms);

    void setUserAgent(String userAgent);

    void setMethod(String method);

    void addHeader(String key, String value);

    void setReadTimeout(int ms);

    String getCookie();

    Map<String, String> getRequestHeaders();

    void removeHeader(String key);

    /** Failures to connect or send come as an unchecked exception with the IOException as cause. */
    HttpResponse execute();

    interface HttpResponse {
        String getRedirectUrl();

        String getHeader(String key);

        /**
         * Throws IOException when the body cannot be read.
         */
        InputStream getBodyStream() throws IOException;

        int getStatusCode();

        /**
         * Each header name maps to all its values.
         */
        Map<String, List<String>> getHeaders();
    }
}
