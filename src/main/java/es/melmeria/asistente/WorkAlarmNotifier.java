/*
 * Posts an ongoing, high-priority alarm notification whose tap and full-screen intents both open
 * WorkAlertActivity with the title and message. The notification stays until WorkAlertActivity
 * cancels NOTIFICATION_ID after the alert is acknowledged.
 */
package es.melmeria.asistente;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.RingtoneManager;

public final class WorkAlarmNotifier {
    public static final String CHANNEL_ID = "work_alert_alarm";
    /**
     * WorkAlertActivity cancels this same id, so changing it here without changing it there leaves
     * the notification stuck.
     */
    public static final int NOTIFICATION_ID = 88_021;

    private WorkAlarmNotifier() {}

    /**
     * Null title or message is replaced by a default in the activity extras and the title, but the
     * notification's content text receives message as given.
     */
    public static void show(Context context, String title, String message) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel is recreated on every call; Android ignores sound, vibration and importance
        // changes to an existing channel, so editing these values only affects fresh installs or a
        // new CHANNEL_ID.
        NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                "Averías y avisos urgentes",
                NotificationManager.IMPORTANCE_HIGH
        );
        channel.setDescription("Alarmas a pantalla completa recibidas desde el móvil de empresa");
        channel.enableVibration(true);
        channel.setVibrationPattern(new long[] { 0, 700, 350, 700, 350, 1000 });
        channel.enableLights(true);
        channel.setLightColor(0xffff0000);
        channel.setSound(
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM),
                new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).build()
        );
        manager.createNotificationChannel(channel);

        Intent openIntent = new Intent(context, WorkAlertActivity.class)
                .putExtra("title", title == null ? "Aviso de empresa" : title)
                .putExtra("message", message == null ? "Ha entrado un aviso urgente" : message)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(
                context,
                NOTIFICATION_ID,
                openIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        Notification notification = new Notification.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("🚨 " + (title == null ? "Aviso de empresa" : title))
                .setContentText(message)
                .setStyle(new Notification.BigTextStyle().bigText(message))
                .setCategory(Notification.CATEGORY_ALARM)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setPriority(Notification.PRIORITY_MAX)
                .setOngoing(true)
                .setAutoCancel(false)
                .setContentIntent(pendingIntent)
                .setFullScreenIntent(pendingIntent, true)
                .build();

        try {
            manager.notify(NOTIFICATION_ID, notification);
        } catch (SecurityException error) {
            // If the notification can't be posted, open the alarm screen directly.
            context.startActivity(openIntent);
        }
    }
}
