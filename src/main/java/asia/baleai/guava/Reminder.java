/*
 * Sets each batch's alarm at Schedule.next and, when it fires, shows and speaks the reminder.
 */
package asia.baleai.guava;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

public final class Reminder extends BroadcastReceiver {
    static PendingIntent open(final Context c, final long id) {
        // The request code is the batch id cast to int, so each batch gets its own PendingIntent
        // for opening the page, as long as ids fit in an int.
        return PendingIntent.getActivity(c, (int) id, new Intent(c, MainActivity.class),
                PendingIntent.FLAG_IMMUTABLE);
    }

    static void schedule(final Context c, final long id, final long due) {
        // RTC_WAKEUP with setExactAndAllowWhileIdle fires on wall-clock time even in idle mode;
        // for a due of 08:00 set well before it, the first trigger is the 07:40 mark.
        c.getSystemService(AlarmManager.class).setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,
                Schedule.next(due, System.currentTimeMillis()), PendingIntent.getBroadcast(c, (int) id,
                        new Intent(c, Reminder.class).putExtra("id", id), PendingIntent.FLAG_IMMUTABLE));
    }

    @Override
    public void onReceive(final Context c, final Intent i) {
        // A missing id extra gives 0, which no batch uses, so the preference defaults (null owner,
        // empty label, due 0) apply.
        final long id = i.getLongExtra("id", 0L), now = System.currentTimeMillis();
        final SharedPreferences p = c.getSharedPreferences("batches", Context.MODE_PRIVATE);
        final String owner = p.getString("owner" + id, null), label = p.getString("label" + id, "");
        final long due = p.getLong("due" + id, 0L);
        final NotificationManager nm = c.getSystemService(NotificationManager.class);
        nm.createNotificationChannel(new NotificationChannel("gx-watch", "示例果园",
                NotificationManager.IMPORTANCE_HIGH));
        // The notification id is the batch id, so each firing replaces that batch's previous
        // notification instead of adding another.
        nm.notify((int) id, new Notification.Builder(c, "gx-watch").setSmallIcon(R.drawable.ic_reminder)
                .setContentTitle(label).setContentText(Schedule.phrase(due, now))
                .setContentIntent(open(c, id)).build());
        // The announcement is passed as a one-line list under "lines"; a service started this way
        // must call startForeground soon, and AppTest checks its notification uses the same
        // channel.
        c.startForegroundService(new Intent(c, VoiceService.class).putStringArrayListExtra("lines",
                new ArrayList<>(List.of(Schedule.announcement(due, now, owner, label)))));
        // Re-arming from the same due with the current time moves the alarm to the next mark, so
        // the reminders keep coming after each one fires.
        schedule(c, id, due);
    }
}
