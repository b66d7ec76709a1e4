/*
 * reportEvent wraps one macro and its value into lists for reportWithMacros, which rewrites each
 * URL and hands it to send. send runs on TaskExecutor's pool and only logs the outcome, so a
 * failed report never reaches the caller.
 */
package com.tencent.klevin.utils;

import android.net.Uri;
import android.text.TextUtils;

import com.tencent.klevin.base.log.ARMLog;
import com.tencent.klevin.network.HttpRequest;

import java.util.Collections;
import java.util.List;

/**
 * Sends an ad's tracking URLs: each macro in a URL is replaced with its value, then each URL gets
 * a GET off the main thread.
 */
public class TrackReporter {
    private static final String TAG = "KLEVINSDK_track";
    private static final TrackReporter INSTANCE = new TrackReporter();

    public static TrackReporter getInstance() {
        return INSTANCE;
    }

    public void reportEvent(String[] urls, String value, String macro) {
        reportWithMacros(urls, Collections.singletonList(value), Collections.singletonList(macro));
    }

    public void reportWithMacros(String[] urls, List<String> values, List<String> macros) {
        // A null URL array is a no-op; values and macros are parallel lists, since values.get(i)
        // pairs with macros.get(i).
        if (urls == null) {
            return;
        }
        for (String url : urls) {
            if (TextUtils.isEmpty(url)) {
                continue;
            }
            for (int i = 0; i < macros.size(); i++) {
                // Each value is URL-encoded before substitution: macro {T} with value a b turns
                // x?t={T} into x?t=a%20b, and a macro missing from the URL changes nothing.
                url = url.replace(macros.get(i), Uri.encode(values.get(i)));
            }
            send(url);
        }
    }

    private void send(final String url) {
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpRequest request = HttpRequest.create();
                    request.setUrl(url);
                    HttpRequest.HttpResponse response = request.execute();
                    ARMLog.i(TAG, "track " + response.getStatusCode() + " " + url);
                    // Closing the body stream releases the connection even though the body is
                    // never read.
                    response.getBodyStream().close();
                } catch (Exception e) {
                    ARMLog.e(TAG, "track failed " + url + " " + e);
                }
            }
        });
    }
}
