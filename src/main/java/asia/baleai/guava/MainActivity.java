/*
 * The app's page: lists and adds batches 1 to seq, kept in the "batches" preferences.
 */
package asia.baleai.guava;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import java.text.ParseException;
import java.text.SimpleDateFormat;

/**
 * visible is true only between onResume and onPause; AppTest sets it directly and expects
 * VoiceService to say nothing while it is true.
 */
public final class MainActivity extends Activity {
    static boolean visible;

    @Override
    protected void onCreate(final Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_main);
        // Asks once for the notification permission with request code 1, which Reminder needs to
        // post its notifications on newer Android versions.
        requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, 1);
        findViewById(R.id.add).setOnClickListener(v -> add());
    }

    @Override
    protected void onResume() {
        super.onResume();
        visible = true;
        show();
    }

    @Override
    protected void onPause() {
        visible = false;
        super.onPause();
    }

    private String text(final int id) {
        return ((TextView) findViewById(id)).getText().toString();
    }

    private void add() {
        final long due;
        try {
            // The text is parsed in the device's default time zone, so "2099-01-01 08:00" becomes
            // local 08:00 as epoch millis; an empty or malformed field throws ParseException, and
            // then nothing is stored or scheduled.
            due = new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(text(R.id.due)).getTime();
        } catch (final ParseException e) {
            Toast.makeText(this, R.string.bad_time, Toast.LENGTH_SHORT).show();
            return;
        }
        final SharedPreferences p = getSharedPreferences("batches", MODE_PRIVATE);
        // Ids start at 1 because seq reads 0 when nothing is stored, and seq always equals the
        // highest id, which is the bound show() loops to.
        final long id = p.getLong("seq", 0L) + 1;
        // All four keys go in one commit, so seq never points past an id whose owner, due and
        // label are missing.
        p.edit().putLong("seq", id).putString("owner" + id, text(R.id.owner)).putLong("due" + id, due)
                .putString("label" + id, text(R.id.label)).commit();
        // The batch id doubles as the alarm request code, so each batch keeps its own alarm.
        Reminder.schedule(this, id, due);
        show();
    }

    private void show() {
        final SharedPreferences p = getSharedPreferences("batches", MODE_PRIVATE);
        final StringBuilder s = new StringBuilder(getString(R.string.pending));
        // Batches are never removed, so every id from 1 to seq is listed; a missing owner reads as
        // null, which Schedule.owner turns into the duty-staff label.
        for (long id = 1; id <= p.getLong("seq", 0L); id++) {
            s.append('\n').append(Schedule.owner(p.getString("owner" + id, null))).append(' ')
                    .append(p.getString("label" + id, "")).append('：')
                    .append(Schedule.phrase(p.getLong("due" + id, 0L), System.currentTimeMillis()));
        }
        ((TextView) findViewById(R.id.list)).setText(s);
    }
}
