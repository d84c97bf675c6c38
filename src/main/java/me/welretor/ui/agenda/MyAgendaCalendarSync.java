/*
 * Runs on a background thread and inserts one calendar event per timed session into the first
 * calendar the calendar provider returns, taking the sessions from the first list passed to
 * execute. The number of inserted events goes to onPostExecute, which shows it in a plural toast
 * on the main thread.
 */
package me.welretor.ui.agenda;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.CalendarContract;
import android.widget.Toast;

import java.util.List;
import java.util.TimeZone;

import me.welretor.R;
import me.welretor.WelreTorApplication;
import me.welretor.util.CloudConfigFileManager;
import me.welretor.util.DDLog;

/**
 * Writes each session into the device's first calendar, then tells the user how many it wrote.
 */
public class MyAgendaCalendarSync extends AsyncTask<List<AgendaViewModel>, Void, Integer> {

    @Override
    protected Integer doInBackground(List<AgendaViewModel>... sessions) {
        WelreTorApplication application = WelreTorApplication.getInstance();
        ContentResolver contentResolver = application.getContentResolver();
        // Events use the event's configured time zone; where that is null, the device's default
        // zone is used instead.
        String timeZone = CloudConfigFileManager.getEventConfig(application).getTimeZone();
        int written = 0;
        try {
            // With no sort order given, the calendar used is whichever row the provider lists
            // first.
            Cursor calendars = contentResolver.query(CalendarContract.Calendars.CONTENT_URI, new String[]{CalendarContract.Calendars._ID}, null, null, null);
            // A null cursor, or one with no calendars, yields a count of 0.
            if (calendars == null) {
                return 0;
            }
            try {
                if (!calendars.moveToFirst()) {
                    return 0;
                }
                // Only the first argument given to execute is read.
                for (AgendaViewModel session : sessions[0]) {
                    // a session without a time has no place in the calendar
                    if (session.getItem().getStartDate() == null) {
                        continue;
                    }
                    ContentValues values = new ContentValues();
                    // Column 0 is the _ID requested in the projection.
                    values.put(CalendarContract.Events.CALENDAR_ID, calendars.getLong(0));
                    values.put(CalendarContract.Events.TITLE, session.getItem().getName());
                    values.put(CalendarContract.Events.DESCRIPTION, session.getItem().getDescription());
                    values.put(CalendarContract.Events.EVENT_LOCATION, session.getItem().getLocation());
                    values.put(CalendarContract.Events.DTSTART, session.getItem().getStartDate().getTime());
                    values.put(CalendarContract.Events.DTEND, session.getItem().getEndDate().getTime());
                    values.put(CalendarContract.Events.EVENT_TIMEZONE, timeZone == null ? TimeZone.getDefault().getID() : timeZone);
                    // insert returns null when the provider does not store the row, and such
                    // sessions are left out of the count.
                    if (contentResolver.insert(CalendarContract.Events.CONTENT_URI, values) != null) {
                        written++;
                    }
                }
            } finally {
                // Closed on every path out of the loop, including the early return of 0.
                calendars.close();
            }
        } catch (SecurityException e) {
            // Without calendar permission the query or an insert throws SecurityException; it is
            // logged and the count reached so far is returned.
            DDLog.e("No calendar access", e);
        }
        return written;
    }

    @Override
    protected void onPostExecute(Integer written) {
        WelreTorApplication application = WelreTorApplication.getInstance();
        // getQuantityString picks the plural form for the count and also fills it in, so a count
        // of 3 selects the form for 3 and shows 3.
        Toast.makeText(application, application.getResources().getQuantityString(R.plurals.sessions_synced, written, written), Toast.LENGTH_SHORT).show();
    }
}
