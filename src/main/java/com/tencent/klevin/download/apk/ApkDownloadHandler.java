/*
 * Mirrors one APK task in a single notification keyed by its task id. onStart and onProgress show
 * an ongoing progress bar, and onPause a dismissible one. onComplete removes the notification and
 * passes folder path plus file name to ApkInstaller. Every update goes through show, which reuses
 * one builder.
 */
package com.tencent.klevin.download.apk;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.tencent.klevin.ApkInstaller;
import com.tencent.klevin.download.runner.DownloadTask;

/**
 * Keeps the user informed of an APK download through a notification with its progress (one per
 * task, by task id), and hands the finished file to the installer.
 */
public class ApkDownloadHandler {
    private static final String CHANNEL_ID = "klevin_apk_download";

    private final DownloadTask task;
    private final NotificationManager manager;
    private final Notification.Builder builder;
    /**
     * Starts at -1 so the first onProgress always draws; afterwards it holds the percent last
     * shown.
     */
    private int lastPercent = -1;

    public ApkDownloadHandler(Context context, DownloadTask task) {
        this.task = task;
        manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist from API 26; the channel is created before the builder that
        // names it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Downloads",
                    NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        builder.setSmallIcon(android.R.drawable.stat_sys_download).setOnlyAlertOnce(true);
    }

    public void onStart() {
        show("Downloading", true, task.getProgress());
    }

    public void onProgress(long done, long total) {
        // For example, 512 of 2048 bytes gives 25. A zero or unknown total shows 0 instead of
        // dividing by zero, and the notification is redrawn only when the whole percent changes.
        int percent = total > 0 ? (int) (done * 100 / total) : 0;
        if (percent != lastPercent) {
            show("Downloading", true, percent);
        }
    }

    public void onPause() {
        show("Paused", false, task.getProgress());
    }

    public void onComplete() {
        manager.cancel(task.getTaskId());
        ApkInstaller.getInstance().install(task.getFolderPath() + "/" + task.getFileName());
    }

    /**
     * Synchronized because every call changes the shared builder and lastPercent before notifying.
     */
    private synchronized void show(String text, boolean ongoing, int percent) {
        lastPercent = percent;
        builder.setContentTitle(task.getFileName()).setContentText(text).setOngoing(ongoing)
                .setProgress(100, percent, false);
        manager.notify(task.getTaskId(), builder.build());
    }
}
