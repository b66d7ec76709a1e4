/*
 * Package-manager helpers: isInstalled asks for the package's info and takes the not-found
 * exception to mean absent, while openApp launches an app's launcher activity in a new task.
 */
package com.tencent.klevin.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.TextUtils;

public class PackageUtils {

    public static boolean isInstalled(Context context, String packageName) {
        // A null or empty name answers false without asking the package manager.
        if (TextUtils.isEmpty(packageName)) {
            return false;
        }
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** Starts the app's launcher activity; an app without one is left alone. */
    public static void openApp(Context context, String packageName) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent == null) {
            return;
        }
        // FLAG_ACTIVITY_NEW_TASK lets a non-activity context, such as the application, start the
        // activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
