// Replaces the recorder library's recording service settings: while a recording runs with
// isShowNotification on, a notification with notificationName and notificationText shows.
package com.zlw.main.recorderlib.recorder;

import android.content.Context;

import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

/**
 * In this stub RecordService is a plain class of static members, unlike the library, where it is
 * an Android Service; showNotification here posts the ongoing notification directly.
 */
public class RecordService {
    public static boolean isShowNotification = false;
    public static String notificationName;
    public static String notificationText;

    private static final String CHANNEL_ID = "RecordService";
    private static final int NOTIFICATION_ID = 1006;

    public static void showNotification(Context context) {
        if (!isShowNotification) {
            return;
        }
        NotificationManagerCompat manager = NotificationManagerCompat.from(context);
        manager.createNotificationChannel(new NotificationChannelCompat.Builder(CHANNEL_ID,
                NotificationManagerCompat.IMPORTANCE_LOW).setName(CHANNEL_ID).build());
        manager.notify(NOTIFICATION_ID, new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_btn_speak_now)
                .setContentTitle(notificationName)
                .setContentText(notificationText)
                .setOngoing(true)
                .build());
    }

    public static void hideNotification(Context context) {
        NotificationManagerCompat.from(context).cancel(NOTIFICATION_ID);
    }
}
