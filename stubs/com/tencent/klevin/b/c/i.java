// Stand-in for the HTTP client repackaged in the SDK (a call); hands on to OkHttp's Call.
package com.tencent.klevin.b.c;

import java.io.IOException;

import okhttp3.Call;

public final class i {
    private final Call call;

    i(Call call) {
        this.call = call;
    }

    /** Fails with an unchecked exception whose cause is the IOException. */
    public O execute() {
        try {
            return new O(call.execute());
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public void cancel() {
        call.cancel();
    }
}
