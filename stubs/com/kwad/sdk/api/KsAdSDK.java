// Stand-in for the outside ad SDK's entry point (the SDK is not served anywhere): it hands out the
// one load manager. No ad server is reached; loads are answered locally by KsLoadManager.
package com.kwad.sdk.api;

public class KsAdSDK {
    private static final KsLoadManager LOAD_MANAGER = new KsLoadManager();

    public static KsLoadManager getLoadManager() {
        return LOAD_MANAGER;
    }

    /** Makes the next load answer onError(code, msg); called only by tests. */
    public static void failNextLoad(int code, String msg) {
        LOAD_MANAGER.failNext(code, msg);
    }
}
