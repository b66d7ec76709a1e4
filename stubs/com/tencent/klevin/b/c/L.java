// Stand-in for the HTTP client repackaged in the SDK (a request and its builder); hands on to
// OkHttp's Request.
package com.tencent.klevin.b.c;

import okhttp3.Request;
import okhttp3.RequestBody;

public final class L {
    final Request request;

    L(Request request) {
        this.request = request;
    }

    public static final class a_2 {
        private final Request.Builder builder = new Request.Builder();

        public a_2 b(String url) {
            builder.url(url);
            return this;
        }

        public a_2 a(B headers) {
            builder.headers(headers.headers);
            return this;
        }

        /** POST. */
        public a_2 a(N body) {
            builder.post(RequestBody.create(new byte[0]));
            return this;
        }

        /** HEAD. */
        public a_2 c() {
            builder.head();
            return this;
        }

        /** GET. */
        public a_2 b() {
            builder.get();
            return this;
        }

        public L a() {
            return new L(builder.build());
        }
    }
}
