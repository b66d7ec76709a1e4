// Stand-in for the HTTP client repackaged in the SDK (a response and its body); hands on to
// OkHttp's Response.
package com.tencent.klevin.b.c;

import java.io.InputStream;

import okhttp3.Response;
import okhttp3.ResponseBody;

public final class O {
    private final Response response;

    O(Response response) {
        this.response = response;
    }

    public B q() {
        return new B(response.headers());
    }

    /** The body, or null when the response has none. */
    public Body l() {
        ResponseBody body = response.body();
        return body == null ? null : new Body(body);
    }

    public int o() {
        return response.code();
    }

    public static final class Body {
        private final ResponseBody body;

        Body(ResponseBody body) {
            this.body = body;
        }

        public InputStream l() {
            return body.byteStream();
        }
    }
}
