/*
 * Runs on the IntentService worker thread. Any action other than NOTIFY first cancels the alarms
 * whose session ids were saved in the "agenda_alarms" preferences. CREATE then queries favourite
 * sessions that start after now, sets a wake-up alarm ten minutes before each one, and saves their
 * ids so the next call can cancel them. Each alarm is a PendingIntent back to this service
 * carrying NOTIFY and the session name, and that intent posts the notification.
 */
package me.welretor.alarm;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;

import java.util.HashSet;
import java.util.Set;

import me.welretor.R;
import me.welretor.db.tables.ItemTable;

/**
 * Schedules ("CREATE") or cancels ("CANCEL") the reminders shown before each favourite session that
 * has not started; a reminder comes back here as "NOTIFY" and shows a notification.
 */
public class AgendaAlarmService extends IntentService {

    private static final String EXTRA_ACTION = "action";
    private static final String EXTRA_TITLE = "title";
    private static final String NOTIFY = "NOTIFY";
    private static final String PREFERENCES = "agenda_alarms";
    private static final String SCHEDULED = "scheduled";
    /**
     * Ten minutes in milliseconds: 10 × 60 × 1000 = 600000.
     */
    private static final long REMINDER_MILLIS = 10 * 60 * 1000;

    public AgendaAlarmService() {
        super("AgendaAlarmService");
    }

    public static Intent createIntent(Context context, String action) {
        return new Intent(context, AgendaAlarmService.class).putExtra(EXTRA_ACTION, action);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action = intent.getStringExtra(EXTRA_ACTION);
        if (NOTIFY.equals(action)) {
            showReminder(intent.getStringExtra(EXTRA_TITLE));
            return;
        }
        // Cancelling before creating makes CREATE replace the previous set instead of adding to
        // it; a null or unknown action only cancels.
        cancelReminders();
        if ("CREATE".equals(action)) {
            createReminders();
        }
    }

    private PendingIntent reminder(String sessionId, String title) {
        // The data URI makes each session's intent distinct, because intent matching ignores
        // extras. The same id later gives an equal intent, which is how cancelReminders finds the
        // alarm without knowing the title.
        Intent intent = createIntent(this, NOTIFY).setData(Uri.parse("session:" + sessionId)).putExtra(EXTRA_TITLE, title);
        // FLAG_UPDATE_CURRENT replaces the title extra of an existing pending intent for the same
        // session.
        return PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private void cancelReminders() {
        SharedPreferences preferences = getSharedPreferences(PREFERENCES, MODE_PRIVATE);
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        for (String sessionId : preferences.getStringSet(SCHEDULED, new HashSet<String>())) {
            alarmManager.cancel(reminder(sessionId, null));
        }
        // commit writes synchronously, which is fine on this worker thread.
        preferences.edit().remove(SCHEDULED).commit();
    }

    private void createReminders() {
        Set<String> scheduled = new HashSet<>();
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        Cursor cursor = getContentResolver().query(ItemTable.CONTENT_URI, new String[]{ItemTable.ID, ItemTable.NAME, ItemTable.START_DATE},
                ItemTable.FAVOURITE + " = ? AND " + ItemTable.START_DATE + " > ?",
                new String[]{"1", String.valueOf(System.currentTimeMillis())}, null);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    // Columns are read by their position in the projection: 0 is the id, 1 the
                    // name and 2 the start time in milliseconds. A session starting at T fires at
                    // T − 600000. For a session starting within ten minutes, that trigger time has
                    // already passed, and AlarmManager fires it at once.
                    alarmManager.set(AlarmManager.RTC_WAKEUP, cursor.getLong(2) - REMINDER_MILLIS,
                            reminder(cursor.getString(0), cursor.getString(1)));
                    scheduled.add(cursor.getString(0));
                }
            } finally {
                cursor.close();
            }
        }
        getSharedPreferences(PREFERENCES, MODE_PRIVATE).edit().putStringSet(SCHEDULED, scheduled).commit();
    }

    private void showReminder(String title) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists keeps it, so this can run for every reminder.
            notificationManager.createNotificationChannel(new NotificationChannel(PREFERENCES,
                    getString(R.string.session_reminders), NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(this, PREFERENCES);
        } else {
            builder = new Notification.Builder(this);
        }
        // The title's hash is the notification id, so a second reminder with the same title
        // replaces the first instead of stacking under it.
        notificationManager.notify(title.hashCode(), builder.setSmallIcon(R.drawable.icon)
                .setContentTitle(title)
                .setContentText(getString(R.string.session_starts_soon))
                .setAutoCancel(true)
                .build());
    }
}
