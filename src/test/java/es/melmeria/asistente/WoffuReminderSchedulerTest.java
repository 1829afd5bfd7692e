package es.melmeria.asistente;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import es.melmeria.asistente.widgets.WidgetDataLoader;

import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class WoffuReminderSchedulerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    private final NotificationManager notificationManager =
            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    private final LocalDate today = LocalDate.now();

    private void writeShifts(String json) {
        WidgetDataLoader.data(context).edit().putString("calendar_shifts", json).commit();
    }

    private String shift(int daysAhead, String type) {
        return "{\"day\":\"" + today.plusDays(daysAhead) + "\",\"shift\":\"" + type + "\"}";
    }

    private long at(int daysAhead, int hour, int minute) {
        return today.plusDays(daysAhead).atTime(hour, minute).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    private Set<Long> triggers() {
        Set<Long> result = new HashSet<>();
        for (ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
            result.add(alarm.getTriggerAtMs());
        }
        return result;
    }

    /** Job 2: entry and exit alarms per shift, bad entries skipped, removed shifts cancelled. */
    @Test public void syncSchedulesEachShiftAndCancelsRemovedOnes() {
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        writeShifts("[" + shift(1, "morning") + "," + shift(2, "night") + "," + shift(3, "split") + ","
                + shift(40, "morning") + ",7,{\"day\":\"mañana\",\"shift\":\"morning\"}," + shift(4, "nap") + "]");
        WoffuReminderScheduler.sync(context);

        assertEquals(Set.of(at(1, 5, 50), at(1, 14, 10), at(2, 21, 50), at(3, 6, 10), at(3, 7, 50), at(3, 18, 10)),
                triggers());
        for (ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
            assertEquals(ShadowAlarmManager.WINDOW_EXACT, alarm.getWindowLengthMs());
        }
        assertEquals("6 avisos programados. El siguiente: Mañana 05:50 · Ficha la entrada.",
                WoffuReminderScheduler.summary(context));

        writeShifts("[" + shift(1, "morning") + "," + shift(3, "split") + "]");
        WoffuReminderScheduler.sync(context);
        assertEquals(Set.of(at(1, 5, 50), at(1, 14, 10), at(3, 7, 50), at(3, 18, 10)), triggers());
        assertEquals(4, WidgetDataLoader.data(context).getInt("woffu_alarm_count", 0));
    }

    /** Job 3: the summary with no alarms, and the approximate mode without exact alarms. */
    @Test public void summaryTellsNoAlarmsAndApproximateMode() {
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        assertEquals("No hay avisos programados. Se crearán en cuanto el calendario tenga turnos.",
                WoffuReminderScheduler.summary(context));

        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        writeShifts("[" + shift(2, "afternoon") + "]");
        WoffuReminderScheduler.sync(context);
        assertEquals(Set.of(at(2, 13, 50), at(2, 22, 10)), triggers());
        assertEquals(ShadowAlarmManager.WINDOW_HEURISTIC, shadowOf(alarmManager).peekNextScheduledAlarm().getWindowLengthMs());
        String summary = WoffuReminderScheduler.summary(context);
        assertEquals(true, summary.startsWith("2 avisos programados. El siguiente: "));
        assertEquals(true, summary.endsWith(" · 13:50 · Ficha la entrada. Están en modo aproximado: concede "
                + "«Alarmas y recordatorios» para que lleguen a la hora exacta."));
    }

    /** Job 4: the test reminder reaches the receiver 3 seconds later as notification 99001. */
    @Test public void testPostsTheReminderThreeSecondsLater() {
        WoffuReminderScheduler.test(context);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2999));
        assertNull(shadowOf(notificationManager).getNotification(99001));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        Notification notification = shadowOf(notificationManager).getNotification(99001);
        assertEquals("Ficha la entrada", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Notificación de prueba: así te avisaré 10 minutos antes de tu turno.",
                notification.extras.getString(Notification.EXTRA_TEXT));
    }

    /** Job 5: each alarm that sync set posts its own title and text under its id when it fires. */
    @Test public void firedAlarmsPostTheirReminders() {
        writeShifts("[" + shift(1, "morning") + "]");
        WoffuReminderScheduler.sync(context);
        List<ScheduledAlarm> alarms = shadowOf(alarmManager).getScheduledAlarms();
        for (ScheduledAlarm alarm : alarms) {
            shadowOf(alarmManager).fireAlarm(alarm);
        }
        shadowOf(Looper.getMainLooper()).idle();

        int entryId = (int) (today.plusDays(1).toEpochDay() * 2);
        Notification entry = shadowOf(notificationManager).getNotification(entryId);
        assertEquals("Ficha la entrada", entry.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Tu turno de mañana empieza en 10 min (06:00–14:00).", entry.extras.getString(Notification.EXTRA_TEXT));
        Notification exit = shadowOf(notificationManager).getNotification(entryId + 1);
        assertEquals("Ficha la salida", exit.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Tu turno de mañana ha terminado (06:00–14:00).", exit.extras.getString(Notification.EXTRA_TEXT));
    }
}
