package es.melmeria.asistente;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UrgentAlarmTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final NotificationManager manager =
            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

    /** Job 6: an ongoing alarm notification whose tap and full-screen intents open the alert. */
    @Test public void showPostsTheOngoingAlarmNotification() {
        WorkAlarmNotifier.show(context, "Avería en la línea 2", "La cinta se ha parado");
        Notification notification = shadowOf(manager).getNotification(88021);
        assertEquals("work_alert_alarm", notification.getChannelId());
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        for (Intent intent : new Intent[] { shadowOf(notification.contentIntent).getSavedIntent(),
                shadowOf(notification.fullScreenIntent).getSavedIntent() }) {
            assertEquals(WorkAlertActivity.class.getName(), intent.getComponent().getClassName());
            assertEquals("Avería en la línea 2", intent.getStringExtra("title"));
            assertEquals("La cinta se ha parado", intent.getStringExtra("message"));
        }

        WorkAlarmNotifier.show(context, null, null);
        Intent defaults = shadowOf(shadowOf(manager).getNotification(88021).fullScreenIntent).getSavedIntent();
        assertEquals("Aviso de empresa", defaults.getStringExtra("title"));
        assertEquals("Ha entrado un aviso urgente", defaults.getStringExtra("message"));
    }

    /** Job 7: only the right answer to the sum stops the alarm; wrong answers and back do not. */
    @Test public void alertStopsOnlyOnTheRightAnswer() {
        WorkAlarmNotifier.show(context, "Avería en la línea 2", "La cinta se ha parado");
        Intent intent = shadowOf(shadowOf(manager).getNotification(88021).fullScreenIntent).getSavedIntent();
        ActivityController<WorkAlertActivity> controller = Robolectric.buildActivity(WorkAlertActivity.class, intent).setup();
        WorkAlertActivity activity = controller.get();
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("Avería en la línea 2", ((TextView) root.getChildAt(1)).getText().toString());
        assertEquals("La cinta se ha parado", ((TextView) root.getChildAt(2)).getText().toString());

        // A second alarm while the screen is on top reaches it as a new intent and shows its text.
        WorkAlarmNotifier.show(context, "Corte de luz", "Nave 3 sin corriente");
        controller.newIntent(shadowOf(shadowOf(manager).getNotification(88021).fullScreenIntent).getSavedIntent());
        root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("Corte de luz", ((TextView) root.getChildAt(1)).getText().toString());
        assertEquals("Nave 3 sin corriente", ((TextView) root.getChildAt(2)).getText().toString());
        String[] sum = ((TextView) root.getChildAt(4)).getText().toString().split(" ");
        int answer = sum[1].equals("+") ? Integer.parseInt(sum[0]) + Integer.parseInt(sum[2])
                : Integer.parseInt(sum[0]) - Integer.parseInt(sum[2]);
        EditText input = (EditText) root.getChildAt(5);
        Button confirm = (Button) root.getChildAt(6);
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);

        for (String wrong : new String[] { "", String.valueOf(answer + 1) }) {
            input.setText(wrong);
            confirm.performClick();
            assertEquals("Resultado incorrecto. Inténtalo de nuevo.", ShadowToast.getTextOfLatestToast());
            assertEquals("", input.getText().toString());
            assertFalse(activity.isFinishing());
        }
        activity.onBackPressed();
        assertEquals("Resuelve la operación para cerrar la alarma", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        assertTrue(shadowOf(vibrator).isVibrating());

        input.setText(" " + answer + " ");
        confirm.performClick();
        assertFalse(shadowOf(vibrator).isVibrating());
        assertNull(shadowOf(manager).getNotification(88021));
        assertTrue(activity.isFinishing());
    }
}
