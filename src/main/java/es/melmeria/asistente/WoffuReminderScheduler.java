/*
 * Schedules a reminder to clock in and a reminder to clock out for each calendar shift saved in
 * shared preferences. The reminders fall 10 minutes before the shift's earliest start and 10
 * minutes after its latest end, and only those within the next 30 days are set. sync rebuilds the
 * whole set on every call and cancels alarms whose shift has disappeared. It then saves the active
 * request codes, their count and a label for the next alarm, and summary later reads these to
 * describe the plan. Every alarm is a broadcast to WoffuAlarmReceiver carrying title, text and id
 * extras; test sends the same kind of broadcast directly.
 */
package es.melmeria.asistente;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import es.melmeria.asistente.widgets.WidgetDataLoader;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lee los turnos guardados del calendario y programa avisos de fichaje:
 * 10 minutos antes de la entrada y 10 minutos después de la salida de cada turno,
 * dentro de los próximos 30 días.
 */
public final class WoffuReminderScheduler {
  /**
   * Shared by scheduled alarms, cancellations and the test broadcast; a cancel only matches a
   * scheduled alarm if action, receiver class and request code all agree.
   */
  public static final String ACTION = "es.melmeria.asistente.WOFFU_ALERT";

  // Minutos para avisar antes de la entrada y después de la salida.
  private static final int MINUTES_BEFORE = 10;
  private static final int MINUTES_AFTER = 10;

  /**
   * Alarms later than this many days from now are not set; a later sync picks them up once they
   * come inside the window.
   */
  private static final int HORIZON_DAYS = 30;

  // Estado básico para que la ficha "Avisos de fichaje" cuente cómo va.
  private static final String PREF_CODES = "woffu_alarm_codes";
  /**
   * The three keys are written together at the end of sync; PREF_CODES holds a comma-separated
   * list of request codes, which the next sync reads back to find stale alarms.
   */
  private static final String PREF_NEXT = "woffu_alarm_next";
  private static final String PREF_COUNT = "woffu_alarm_count";

  /**
   * Each shift type maps to one or more {start, end} pairs in minutes from midnight of the shift's
   * day; values past 1440 run into the next day, so night 1320–1800 means 22:00 to 06:00 the
   * following morning.
   */
  private static final Map<String, int[][]> WINDOWS = new HashMap<>();
  /**
   * Only used for notification text; a type without a label falls back to its raw key.
   */
  private static final Map<String, String> LABELS = new HashMap<>();
  static {
    WINDOWS.put("morning", new int[][] { { 360, 840 } });
    WINDOWS.put("afternoon", new int[][] { { 840, 1320 } });
    WINDOWS.put("night", new int[][] { { 1320, 1800 } });
    WINDOWS.put("split", new int[][] { { 480, 810 }, { 870, 1080 } });
    WINDOWS.put("weekend-morning", new int[][] { { 360, 1080 } });
    WINDOWS.put("weekend-night", new int[][] { { 1080, 1800 } });
    WINDOWS.put("holiday-work", new int[][] { { 360, 1080 } });
    LABELS.put("morning", "mañana");
    LABELS.put("afternoon", "tarde");
    LABELS.put("night", "noche");
    LABELS.put("split", "partido");
    LABELS.put("weekend-morning", "fin de semana por la mañana");
    LABELS.put("weekend-night", "fin de semana por la noche");
    LABELS.put("holiday-work", "festivo");
  }

  private WoffuReminderScheduler() {
  }

  /**
   * Safe to call repeatedly: request codes depend only on day and kind, so re-scheduling the same
   * shift replaces its alarm instead of adding another.
   */
  public static void sync(Context context) {
    Context appContext = context.getApplicationContext();
    AlarmManager alarmManager = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
    if (alarmManager == null) {
      return;
    }

    // Codes saved by the previous sync; any that are not produced again in this pass get cancelled
    // below.
    Set<Integer> previousRequestCodes = readRequestCodes(appContext);
    Set<Integer> freshRequestCodes = new HashSet<>();
    long nowMillis = System.currentTimeMillis();
    // The L suffixes are required because 30 days in milliseconds is 2,592,000,000, which exceeds
    // the int maximum of 2,147,483,647.
    long horizonMillis = nowMillis + HORIZON_DAYS * 24L * 60L * 60L * 1000L;
    // Zero means no alarm has been scheduled yet in this pass, matching the 0 that schedule
    // returns when it skips an alarm.
    long nextMillis = 0;
    String nextLabel = "";

    try {
      SharedPreferences prefs = WidgetDataLoader.data(appContext);
      JSONArray shifts = new JSONArray(prefs.getString("calendar_shifts", "[]"));

      for (int i = 0; i < shifts.length(); i++) {
        JSONObject item = shifts.optJSONObject(i);
        // Entries that are not objects, have an unparseable ISO day or have an unknown shift type
        // are skipped without affecting the rest.
        if (item == null) {
          continue;
        }
        LocalDate day;
        try {
          day = LocalDate.parse(item.optString("day"));
        } catch (Exception ignored) {
          continue;
        }
        String type = item.optString("shift");
        int[][] windows = WINDOWS.get(type);
        if (windows == null) {
          continue;
        }
        // Only the outer bounds are used: a split shift (480–810, 870–1080) gets one alarm at
        // 07:50 and one at 18:10, and its midday break gets none.
        int shiftStart = Integer.MAX_VALUE;
        int shiftEnd = Integer.MIN_VALUE;
        for (int[] window : windows) {
          shiftStart = Math.min(shiftStart, window[0]);
          shiftEnd = Math.max(shiftEnd, window[1]);
        }
        // Offsets are added to the day's midnight, so an end of 1800 minutes lands at 06:00 on the
        // next calendar day.
        LocalDateTime dayStart = day.atStartOfDay();
        LocalDateTime entryTime = dayStart.plusMinutes(shiftStart);
        LocalDateTime exitTime = dayStart.plusMinutes(shiftEnd);
        String typeLabel = LABELS.containsKey(type) ? LABELS.get(type) : type;
        String scheduleLabel = scheduleText(windows);

        String[] titles = {"Ficha la entrada", "Ficha la salida"};
        String[] texts = {
            "Tu turno de " + typeLabel + " empieza en " + MINUTES_BEFORE + " min (" + scheduleLabel + ").",
            "Tu turno de " + typeLabel + " ha terminado (" + scheduleLabel + ")."
        };

        // 10 minutos antes de entrar.
        long entryMillis = schedule(appContext, alarmManager, freshRequestCodes, day, "in",
            entryTime.minusMinutes(MINUTES_BEFORE), nowMillis, horizonMillis, titles[0], texts[0]);
        // Keeps the earliest scheduled trigger across all shifts, entry and exit alike, for the
        // summary label.
        if (entryMillis > 0 && (nextMillis == 0 || entryMillis < nextMillis)) {
          nextMillis = entryMillis;
          nextLabel = whenText(entryMillis) + " · " + titles[0];
        }
        // 10 minutos después de salir.
        long exitMillis = schedule(appContext, alarmManager, freshRequestCodes, day, "out",
            exitTime.plusMinutes(MINUTES_AFTER), nowMillis, horizonMillis, titles[1], texts[1]);
        if (exitMillis > 0 && (nextMillis == 0 || exitMillis < nextMillis)) {
          nextMillis = exitMillis;
          nextLabel = whenText(exitMillis) + " · " + titles[1];
        }
      }
    } catch (Exception ignored) {
      // Any failure while reading the stored shifts returns here, so neither the stale-alarm
      // cleanup nor the saved state is touched.
      return;
    }

    // Retira los avisos que ya no tienen turno detrás.
    for (int code : previousRequestCodes) {
      // PendingIntent matching ignores extras, so a bare base intent with the same request code
      // identifies the alarm set earlier.
      if (!freshRequestCodes.contains(code)) {
        alarmManager.cancel(PendingIntent.getBroadcast(appContext, code, baseIntent(appContext), pendingFlags()));
      }
    }

    StringBuilder codesText = new StringBuilder();
    for (int code : freshRequestCodes) {
      if (codesText.length() > 0) {
        codesText.append(',');
      }
      codesText.append(code);
    }
    // The count equals the number of distinct codes, so two entries for the same day collapse into
    // one alarm of each kind.
    WidgetDataLoader.data(appContext).edit()
        .putString(PREF_CODES, codesText.toString())
        .putString(PREF_NEXT, nextLabel)
        .putInt(PREF_COUNT, freshRequestCodes.size())
        .apply();
  }

  /** Para que la ficha "Avisos de fichaje" cuente de un vistazo cómo va el plan de alarmas. */
  public static String summary(Context context) {
    // Reflects the state saved by the last successful sync, not the alarms actually held by the
    // system.
    SharedPreferences prefs = WidgetDataLoader.data(context);
    int count = prefs.getInt(PREF_COUNT, 0);
    String next = prefs.getString(PREF_NEXT, "");
    String text;
    if (count <= 0) {
      text = "No hay avisos programados. Se crearán en cuanto el calendario tenga turnos.";
    } else {
      text = count + (count == 1 ? " aviso programado" : " avisos programados")
          + ". El siguiente: " + next + ".";
    }
    boolean exact = true;
    try {
      AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
      // The exact-alarm permission only exists from Android 12 (S); on older versions exact stays
      // true.
      if (alarms != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarms.canScheduleExactAlarms()) {
        exact = false;
      }
    } catch (Exception ignored) {
    }
    if (!exact) {
      text += " Están en modo aproximado: concede «Alarmas y recordatorios» para que lleguen a la hora exacta.";
    }
    return text;
  }

  /** Lanza una notificación de prueba tras unos segundos, para comprobar que los avisos llegan. */
  public static void test(Context context) {
    Context appContext = context.getApplicationContext();
    String title = "Ficha la entrada";
    String text = "Notificación de prueba: así te avisaré " + MINUTES_BEFORE + " minutos antes de tu turno.";
    // Se envía por broadcast directo al receptor, la misma vía por la que llegan las alarmas reales.
    Intent testIntent = new Intent(appContext, WoffuAlarmReceiver.class)
        .setAction(ACTION)
        .putExtra("title", title)
        .putExtra("text", text)
        .putExtra("id", 99001);
    // Waits 3000 ms on the main looper before broadcasting; the id 99001 is passed as the
    // notification id extra.
    Handler handler = new Handler(Looper.getMainLooper());
    handler.postDelayed(() -> appContext.sendBroadcast(testIntent), 3000);
  }

  /**
   * Returns the trigger time in epoch milliseconds, or 0 when the alarm is skipped, and records
   * the request code for alarms it sets and for one due within the next 5 seconds.
   */
  private static long schedule(Context appContext, AlarmManager alarmManager, Set<Integer> freshRequestCodes,
                             LocalDate day, String kind, LocalDateTime triggerTime, long nowMillis, long horizonMillis,
                             String title, String text) {
    // The local shift time is converted using the device's current default time zone.
    long triggerMillis = triggerTime.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    // Triggers less than 5 seconds ahead or already past are not set again, nor are those beyond
    // the horizon; e.g. an entry reminder at 07:50 is not reset if sync runs at 07:49:57, but its
    // code is kept so the cleanup in sync leaves the alarm set earlier to fire.
    if (triggerMillis <= nowMillis + 5000 || triggerMillis > horizonMillis) {
      if (triggerMillis > nowMillis && triggerMillis <= horizonMillis) {
        freshRequestCodes.add(requestCode(day, kind));
      }
      return 0;
    }
    // FLAG_UPDATE_CURRENT in pendingFlags makes a PendingIntent with an existing code take the new
    // extras, replacing the older alarm's title and text.
    int requestCode = requestCode(day, kind);
    freshRequestCodes.add(requestCode);

    Intent alarmIntent = baseIntent(appContext)
        .putExtra("title", title)
        .putExtra("text", text)
        .putExtra("id", requestCode);
    PendingIntent operation = PendingIntent.getBroadcast(appContext, requestCode, alarmIntent, pendingFlags());
    try {
      // Without exact-alarm permission the system may defer the inexact alarm, so it can arrive
      // late.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarmManager.canScheduleExactAlarms()) {
        // Sin permiso de alarmas exactas: el aviso llega, pero unos minutos más tarde.
        alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerMillis, operation);
      } else {
        alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerMillis, operation);
      }
    } catch (SecurityException ignored) {
      // La revocaron después de comprobarlo: la alarma llega acercada.
      alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerMillis, operation);
    }
    return triggerMillis;
  }

  /** Texto legible del momento del aviso: "Hoy 09:50", "Mañana 08:50" o "lun 3 mar · 08:50". */
  private static String whenText(long millis) {
    // Compared against LocalDate.now() in the default zone, so the Hoy/Mañana prefix depends on
    // when the text is built, not when it is shown.
    LocalDateTime when = LocalDateTime.ofInstant(Instant.ofEpochMilli(millis), ZoneId.systemDefault());
    LocalDate day = when.toLocalDate();
    LocalDate today = LocalDate.now();
    String time = String.format(Locale.ROOT, "%02d:%02d", when.getHour(), when.getMinute());
    if (day.equals(today)) {
      return "Hoy " + time;
    }
    if (day.equals(today.plusDays(1))) {
      return "Mañana " + time;
    }
    return day.format(DateTimeFormatter.ofPattern("EEE d MMM", new Locale("es", "ES"))) + " · " + time;
  }

  /** "06:00–14:00", o "08:00–13:30 y 14:30–18:00" en los turnos partidos. */
  private static String scheduleText(int[][] windows) {
    StringBuilder result = new StringBuilder();
    for (int[] window : windows) {
      if (result.length() > 0) {
        result.append(" y ");
      }
      result.append(clock(window[0])).append('–').append(clock(window[1]));
    }
    return result.toString();
  }

  private static String clock(int minutes) {
    // floorMod wraps values past midnight: 1800 becomes 360, printed as "06:00".
    int value = Math.floorMod(minutes, 1440);
    return String.format(Locale.ROOT, "%02d:%02d", value / 60, value % 60);
  }

  /** Identificador estable por día y tipo de aviso: si el calendario ya tenía esta alarma, se sustituye. */
  private static int requestCode(LocalDate day, String kind) {
    // Entry gets an even code and exit the next odd one: epoch day 20000 gives 40000 for "in" and
    // 40001 for "out", so the two never collide.
    return (int) (day.toEpochDay() * 2 + ("out".equals(kind) ? 1 : 0));
  }

  private static Set<Integer> readRequestCodes(Context context) {
    Set<Integer> codes = new HashSet<>();
    // An empty stored string splits into a single empty element, which the isEmpty check skips.
    String stored = WidgetDataLoader.data(context).getString(PREF_CODES, "");
    for (String value : stored.split(",")) {
      try {
        if (!value.isEmpty()) {
          codes.add(Integer.parseInt(value));
        }
      } catch (NumberFormatException ignored) {
      }
    }
    return codes;
  }

  private static Intent baseIntent(Context context) {
    return new Intent(context, WoffuAlarmReceiver.class).setAction(ACTION);
  }

  private static int pendingFlags() {
    // FLAG_IMMUTABLE is required for PendingIntents on recent Android versions;
    // FLAG_UPDATE_CURRENT keeps one PendingIntent per request code with the latest extras.
    return PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
  }

}
