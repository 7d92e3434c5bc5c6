/*
 * Runs as a foreground service so the process keeps working with the screen off. Each start
 * command registers the low-importance channel, builds an ongoing notification that opens
 * MainActivity when tapped, and posts it under one fixed ID. Repeated starts therefore replace
 * that single notification.
 */
package com.elnodor.car;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

/**
 * Foreground service that MainActivity runs while the car's USB accessory is open, so the system
 * keeps the process and the projection alive with the screen off.
 */
public final class ProjectionKeepAliveService extends Service {
    private static final String CHANNEL = "pusicar_projection";
    private static final int NOTIFICATION_ID = 4160;

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        NotificationManager manager = getSystemService(NotificationManager.class);
        // Creating a channel whose ID already exists adds no second channel, so this is harmless
        // on every start.
        manager.createNotificationChannel(ApiCompat.newNotificationChannel(
                CHANNEL, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        // FLAG_IMMUTABLE is required for PendingIntents from API 31 on; FLAG_UPDATE_CURRENT reuses
        // any existing one.
        PendingIntent open = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification notification = ApiCompat.newNotificationBuilder(this, CHANNEL)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(PusicarLanguage.t(this, "projection_active"))
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentIntent(open)
                .setOngoing(true)
                .build();
        // From API 29 the foreground start names the connected-device service type.
        if (Build.VERSION.SDK_INT >= 29) {
            ApiCompat.startKeepAliveForeground(this, NOTIFICATION_ID, notification,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE);
        } else {
            startForeground(NOTIFICATION_ID, notification);
        }
        // After killing the service, the system recreates it with a null intent, which this method
        // never reads.
        return START_STICKY;
    }

    /**
     * Only started, never bound.
     */
    @Override public IBinder onBind(Intent intent) { return null; }
}
