// Stand-in for Google Play services' GooglePlayServicesUtil: shows a Play services error as a
// plain notification.
package com.google.android.gms.common;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

public final class GooglePlayServicesUtil extends GooglePlayServicesUtilLight {

    private static final String CHANNEL_ID = "google_play_services";
    private static final int NOTIFICATION_ID = 39789;

    private GooglePlayServicesUtil() {
    }

    public static void showErrorNotification(int errorCode, Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Google Play services", NotificationManager.IMPORTANCE_DEFAULT));
        // Tapping this notification only dismisses it because it sets no intent, unlike Play
        // services, whose notification leads the user to resolve the error.
        Notification notification = new Notification.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_warning)
                .setContentTitle("Google Play services")
                .setContentText(GoogleApiAvailability.getInstance().getErrorString(errorCode))
                .setAutoCancel(true)
                .build();
        manager.notify(NOTIFICATION_ID, notification);
    }
}
