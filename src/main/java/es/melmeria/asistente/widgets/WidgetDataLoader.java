/*
 * The shared preferences that hold the widgets' data, among them "calendar_shifts", which the
 * calendar writes, and the reminder state that WoffuReminderScheduler keeps beside it.
 */
package es.melmeria.asistente.widgets;

import android.content.Context;
import android.content.SharedPreferences;

public final class WidgetDataLoader {
    private static final String PREFS = "widget_data";

    private WidgetDataLoader() {}

    public static SharedPreferences data(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
