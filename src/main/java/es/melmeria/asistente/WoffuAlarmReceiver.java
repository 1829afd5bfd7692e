/*
 * Receives the clock-in and clock-out alarms that WoffuReminderScheduler sets, and its test
 * broadcast, and posts each as a notification with the title and text extras under the id extra.
 */
package es.melmeria.asistente;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class WoffuAlarmReceiver extends BroadcastReceiver {
    public static final String CHANNEL_ID = "woffu_reminders";

    @Override public void onReceive(Context context, Intent intent) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(new NotificationChannel(
                CHANNEL_ID, "Avisos de fichaje", NotificationManager.IMPORTANCE_HIGH));
        String text = intent.getStringExtra("text");
        Notification notification = new Notification.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(intent.getStringExtra("title"))
                .setContentText(text)
                .setStyle(new Notification.BigTextStyle().bigText(text))
                .setCategory(Notification.CATEGORY_REMINDER)
                .setAutoCancel(true)
                .build();
        manager.notify(intent.getIntExtra("id", 0), notification);
    }
}
