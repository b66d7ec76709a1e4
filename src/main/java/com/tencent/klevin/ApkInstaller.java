package com.tencent.klevin;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.tencent.klevin.base.log.ARMLog;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Hands a downloaded APK to the system's package installer. The file goes as a content:// URI of
 * ApkProvider that the installer is granted to read: API 24+ refuses file:// URIs handed to other
 * apps, and other apps cannot read the app's own files anyway.
 */
public class ApkInstaller {
    private static final String MIME_APK = "application/vnd.android.package-archive";
    private static final ApkInstaller INSTANCE = new ApkInstaller();

    public static ApkInstaller getInstance() {
        return INSTANCE;
    }

    public void install(String path) {
        // SdkContext.init must have run first. Before that, getAppContext is null and this line
        // throws.
        Context context = SdkContext.getInstance().getAppContext();
        Uri uri = new Uri.Builder().scheme("content").authority(context.getPackageName() + ".klevin.apk")
                .path(path).build();
        // NEW_TASK is required because an application context is not an activity. The read grant
        // lets the installer open the URI.
        Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, MIME_APK)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            // With no app for the APK type this throws ActivityNotFoundException, which is logged,
            // not rethrown.
            context.startActivity(intent);
        } catch (Exception e) {
            ARMLog.e("KLEVINSDK_ApkInstaller", "no installer for " + path + ": " + e);
        }
    }

    /**
     * Serves the file named by a URI's path, read only, to an app granted that URI; not exported
     * (authority: the app's package name + ".klevin.apk").
     */
    public static class ApkProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            // Nothing to set up. Returning true marks the provider as loaded.
            return true;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // mode is ignored and the file is always opened read-only. A missing file throws
            // FileNotFoundException to the reader.
            return ParcelFileDescriptor.open(new File(uri.getPath()), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public String getType(Uri uri) {
            return MIME_APK;
        }

        /**
         * Only openFile is served. Queries and writes return nothing and change nothing.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
