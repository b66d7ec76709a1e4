package com.tencent.klevin;

import android.content.Context;

/**
 * The SDK's hold on the application context, handed in once by the app through init.
 */
public class SdkContext {
    private static final SdkContext INSTANCE = new SdkContext();

    private Context appContext;

    public static SdkContext getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        // The application context is kept, not the caller's, so holding it keeps no activity
        // alive.
        this.appContext = context.getApplicationContext();
    }

    public Context getAppContext() {
        return appContext;
    }
}
