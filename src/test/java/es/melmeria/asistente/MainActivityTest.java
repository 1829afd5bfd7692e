package es.melmeria.asistente;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /** Job 1: the launcher shows the card with the summary, and its buttons start jobs 4 and 6. */
    @Test public void startShowsTheCardAndItsButtonsStartTheTests() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ViewGroup card = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("Avisos de fichaje", ((TextView) card.getChildAt(0)).getText().toString());
        TextView summary = (TextView) card.getChildAt(1);
        System.out.println("Card: " + summary.getText());
        assertEquals(WoffuReminderScheduler.summary(activity), summary.getText().toString());

        Button test = (Button) card.getChildAt(2);
        Button alarm = (Button) card.getChildAt(3);
        assertEquals("Probar aviso", test.getText().toString());
        assertEquals("Probar alarma urgente", alarm.getText().toString());
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        alarm.performClick();
        assertNotNull(shadowOf(manager).getNotification(WorkAlarmNotifier.NOTIFICATION_ID));
        test.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNotNull(shadowOf(manager).getNotification(99001));
    }
}
