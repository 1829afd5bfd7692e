/*
 * Full-screen alert that wakes the device, shows over the lock screen, loops the default alarm
 * sound and vibrates until the user solves a small arithmetic question. A correct answer stops
 * sound and vibration, cancels WorkAlarmNotifier's notification and removes the task, while the
 * back button is intercepted. onDestroy repeats the cleanup so the player and vibration end even
 * if the screen is closed another way.
 */
package es.melmeria.asistente;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.text.InputType;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Random;

public class WorkAlertActivity extends AppCompatActivity {
    private MediaPlayer player;
    private Vibrator vibrator;
    /**
     * Expected result of the current question, set in buildView and checked by the confirm
     * button's listener.
     */
    private int answer;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window flags and the setShowWhenLocked and setTurnScreenOn calls both ask to show
        // over the lock screen and turn the screen on.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setShowWhenLocked(true); setTurnScreenOn(true);
        buildView();
        startAlarm();
    }

    /**
     * A second alarm while this screen is on top arrives here; the screen shows its title and
     * message with a new question, and the running sound and vibration go on.
     */
    @Override protected void onNewIntent(Intent intent) { super.onNewIntent(intent); setIntent(intent); buildView(); }

    /**
     * Converts dp to pixels by the display density, e.g. 24 dp at density 2.0 gives 48 px.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    private TextView text(String value, int size, int color) {
        TextView view = new TextView(this); view.setText(value); view.setTextSize(size); view.setTextColor(color); return view;
    }
    private GradientDrawable background(int color, int radius) {
        GradientDrawable drawable = new GradientDrawable(); drawable.setColor(color);
        drawable.setCornerRadius(dp(radius)); return drawable;
    }

    private void buildView() {
        int dark = Color.rgb(23, 36, 67); int accent = Color.rgb(196, 243, 92);
        int white = Color.WHITE; int soft = Color.rgb(203, 213, 232);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL); root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setPadding(dp(24), dp(38), dp(24), dp(28)); root.setBackgroundColor(dark);

        TextView badge = text("AVISO URGENTE DE EMPRESA", 13, accent); badge.setGravity(Gravity.CENTER);
        badge.setTypeface(null, Typeface.BOLD); root.addView(badge, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        TextView title = text(getIntent().getStringExtra("title") == null ? "Ha entrado una avería" : getIntent().getStringExtra("title"), 28, white);
        title.setGravity(Gravity.CENTER); title.setTypeface(null, Typeface.BOLD);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT); titleParams.setMargins(0, dp(18), 0, dp(10));
        root.addView(title, titleParams);

        TextView message = text(getIntent().getStringExtra("message") == null ? "Revisa el aviso recibido" : getIntent().getStringExtra("message"), 16, soft);
        message.setGravity(Gravity.CENTER); message.setMaxLines(5); root.addView(message, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        Random random = new Random();
        // first is 4–19 and second 1–10; for subtraction the pair is swapped when needed so the
        // answer is never negative, e.g. 5 − 9 becomes 9 − 5 = 4.
        int first = random.nextInt(16) + 4; int second = random.nextInt(10) + 1; boolean plus = random.nextBoolean();
        if (!plus && second > first) { int swap = first; first = second; second = swap; }
        answer = plus ? first + second : first - second;

        TextView instruction = text("Resuelve para confirmar que te has enterado", 15, soft); instruction.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams instructionParams = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT); instructionParams.setMargins(0, dp(38), 0, dp(10));
        root.addView(instruction, instructionParams);
        TextView operation = text(first + (plus ? " + " : " − ") + second + " = ?", 42, white); operation.setGravity(Gravity.CENTER);
        operation.setTypeface(null, Typeface.BOLD); root.addView(operation, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        // The signed-number flag allows a minus sign although the answer is never negative.
        EditText input = new EditText(this); input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
        input.setTextSize(25); input.setGravity(Gravity.CENTER); input.setSingleLine(true); input.setTextColor(dark);
        input.setHint("Resultado"); input.setBackground(background(white, 14));
        LinearLayout.LayoutParams inputParams = new LinearLayout.LayoutParams(MATCH_PARENT, dp(64)); inputParams.setMargins(0, dp(22), 0, dp(12));
        root.addView(input, inputParams);

        Button confirm = new Button(this); confirm.setText("CONFIRMAR Y DETENER ALARMA");
        confirm.setTextColor(dark); confirm.setTextSize(14); confirm.setTypeface(null, Typeface.BOLD);
        confirm.setBackground(background(accent, 14));
        confirm.setOnClickListener(v -> {
            String result = input.getText().toString().trim();
            boolean correct;
            // Empty input, non-numeric text or a number too large for an int all count as a wrong
            // answer rather than throwing.
            try { correct = !result.isEmpty() && Integer.parseInt(result) == answer; } catch (NumberFormatException e) { correct = false; }
            if (correct) stopAndClose();
            else { input.setText(""); input.requestFocus(); Toast.makeText(this, "Resultado incorrecto. Inténtalo de nuevo.", Toast.LENGTH_SHORT).show(); }
        });
        root.addView(confirm, new LinearLayout.LayoutParams(MATCH_PARENT, dp(58)));

        TextView warning = text("La alarma seguirá activa hasta responder correctamente.", 12, soft); warning.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams warningParams = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT); warningParams.setMargins(0, dp(15), 0, 0);
        root.addView(warning, warningParams);

        setContentView(root, new ViewGroup.LayoutParams(MATCH_PARENT, MATCH_PARENT)); input.requestFocus();
    }

    private void startAlarm() {
        try {
            // MediaPlayer.create returns null when the default alarm sound cannot be loaded, so
            // the screen may stay silent and rely on vibration.
            player = MediaPlayer.create(this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM));
            if (player != null) { player.setLooping(true); player.start(); }
        } catch (Exception ignored) {}
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        if (vibrator != null && vibrator.hasVibrator()) {
            long[] pattern = { 0, 700, 350, 700, 350, 1000 };
            // A repeat index of 0 loops the whole pattern from the start until vibrator.cancel is
            // called.
            vibrator.vibrate(VibrationEffect.createWaveform(pattern, 0));
        }
    }

    private void stopAndClose() {
        // player is set to null after release so the matching cleanup in onDestroy does not stop
        // an already released player.
        if (player != null) { player.stop(); player.release(); player = null; }
        if (vibrator != null) vibrator.cancel();
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Cancelling NOTIFICATION_ID removes the ongoing notification that WorkAlarmNotifier
        // posted, and finishAndRemoveTask also drops the task started with NEW_TASK.
        manager.cancel(WorkAlarmNotifier.NOTIFICATION_ID); finishAndRemoveTask();
    }
    /**
     * super is not called, so back only shows a hint and never closes the alert.
     */
    @Override public void onBackPressed() { Toast.makeText(this, "Resuelve la operación para cerrar la alarma", Toast.LENGTH_SHORT).show(); }
    @Override protected void onDestroy() {
        // Runs also after stopAndClose; the null check on player keeps it from stopping the player
        // twice.
        if (player != null) { player.stop(); player.release(); player = null; }
        if (vibrator != null) vibrator.cancel(); super.onDestroy();
    }
}
