/*
 * Tests for the agenda on the main screen, its session recommendations, the day lists of a nested
 * agenda, and the calendar sync. Each test fixes the device zone to UTC and starts the test
 * backend. It then signs a seeded user in and fetches the event dump and the user dump one after
 * the other, each reporting through the same recorder. openMainScreen launches MainActivity
 * through Utils.startMainActivity and waits until the agenda fragment's loaders have finished. The
 * helpers then read the recycler rows back as text. A content provider registered under the
 * calendar authority records every event the sync inserts.
 */
package me.welretor.ui.agenda;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.CalendarContract;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import backend.BackendServer;
import me.welretor.R;
import me.welretor.StateManager;
import me.welretor.TestBackend;
import me.welretor.api.model.v2.services.DataDumpFetcher;
import me.welretor.api.model.v2.services.UserDumpFetcher;
import me.welretor.cache.UserContextCacheImpl;
import me.welretor.image.Utils;
import me.welretor.model.Admin;
import me.welretor.ui.MainActivity;
import me.welretor.ui.SyncStatusUpdaterFragment;
import me.welretor.ui.cards.SessionRecommendationCard;

@RunWith(RobolectricTestRunner.class)
public class MyAgendaTest {

    private BackendServer server;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        // Berlin's event days differ from the device's: "Midnight hack" starts at 23:30 on March 10 here.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        server = TestBackend.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Appends "running", "error" or, on success, "success" when called on the main looper and "off
     * the main thread" otherwise. A plain list comparison therefore also proves that the success
     * callbacks run on the main thread.
     */
    private static SyncStatusUpdaterFragment.OnFinishedCallback recorder(List<String> reports) {
        return new SyncStatusUpdaterFragment.OnFinishedCallback() {
            public void onRunning() {
                reports.add("running");
            }

            public void onSuccess(Bundle resultData) {
                reports.add(Looper.myLooper() == Looper.getMainLooper() ? "success" : "off the main thread");
            }

            public void onError(Bundle resultData) {
                reports.add("error");
            }
        };
    }

    /** Signs the user in and stores the event's and the user's dumps, as the sign-in chain does. */
    private void signInAndFetch(String userId, String token) throws Exception {
        TestBackend.signIn(userId, "Someone", token);
        List<String> reports = new ArrayList<>();
        DataDumpFetcher.fetchDump(recorder(reports));
        // Each fetch reports twice (running, then its outcome), so the user dump starts only after
        // the event dump has settled: 2 reports, then 4.
        TestBackend.waitUntil(() -> reports.size() == 2);
        UserDumpFetcher.fetchDump(recorder(reports));
        TestBackend.waitUntil(() -> reports.size() == 4);
        assertEquals(asList("running", "success", "running", "success"), reports);
    }

    /** Opens the main screen the way the onboarding flow does. */
    private void openMainScreen() throws Exception {
        // A plain Activity acts as the launcher; the intent that startMainActivity fires from it
        // is captured and used to build MainActivity.
        Activity launcher = Robolectric.buildActivity(Activity.class).setup().get();
        Utils.startMainActivity(launcher);
        activity = Robolectric.buildActivity(MainActivity.class, shadowOf(launcher).getNextStartedActivity()).setup().get();
        // Waits for the recycler and for the agenda fragment's loaders to finish, so the rows
        // already reflect the fetched dumps.
        TestBackend.waitUntil(() -> activity.findViewById(R.id.recycler_view) != null && !((FragmentActivity) activity)
                .getSupportFragmentManager().findFragmentById(R.id.my_agenda_panel_content).getLoaderManager().hasRunningLoaders());
    }

    private List<String> rows() {
        List<String> texts = new ArrayList<>();
        ViewGroup list = (ViewGroup) activity.findViewById(R.id.recycler_view);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Day headers are bare TextViews, while session rows keep their title in agenda_title.
            texts.add(((TextView) (row instanceof TextView ? row : row.findViewById(R.id.agenda_title))).getText().toString());
        }
        return texts;
    }

    private View row(int position) {
        // Positions count header rows too: in the first test, position 3 is "Midnight hack", after
        // two headers and "Robot vision".
        return ((ViewGroup) activity.findViewById(R.id.recycler_view)).getChildAt(position);
    }

    private String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private SessionRecommendationCard card() {
        return (SessionRecommendationCard) activity.findViewById(R.id.session_rec_view);
    }

    private List<String> recommended() {
        List<String> names = new ArrayList<>();
        // Collects the session names the recommendation card is currently holding, visible or not.
        for (AgendaViewModel session : card().getSessions()) {
            names.add(session.getItem().getName());
        }
        return names;
    }

    @Test
    public void favouritesShowUnderOneHeaderPerEventDay() throws Exception {
        signInAndFetch("101", "token-ada");
        openMainScreen();

        assertEquals(asList("Wednesday, Mar 10, 2027", "Robot vision", "Thursday, Mar 11, 2027", "Midnight hack", "Safety panel"), rows());
        // Times are shown in the event's zone: 23:30 UTC on March 10 plus Berlin's one hour is
        // 12:30 AM on March 11, which also puts the session under Thursday's header.
        assertEquals("12:30 AM - 2:00 AM", text(row(3), R.id.agenda_time));
        assertEquals("Lab", text(row(3), R.id.agenda_location));
        // A session without microsessions has no count view at all, rather than an empty one.
        assertNull(row(1).findViewById(R.id.microsession_count));
        assertEquals("My agenda", ((MainActivity) activity).getSupportActionBar().getTitle());
    }

    @Test
    public void aSessionWithMicrosessionsSwitchesToTheMicrosessionRows() throws Exception {
        signInAndFetch("102", "token-grace");
        openMainScreen();

        assertEquals(asList("Wednesday, Mar 10, 2027", "Opening keynote", "Lightning talks", "Gripper design"), rows());
        // The keynote row has a count view with empty text, and Lightning talks shows its two
        // microsessions. Gripper design, which another test lists under parent s3, has no count
        // view.
        assertEquals("", text(row(1), R.id.microsession_count));
        assertEquals("2 microsessions", text(row(2), R.id.microsession_count));
        assertNull(row(3).findViewById(R.id.microsession_count));
    }

    /** The device's calendar: one calendar, and the events written into it. */
    public static class CalendarProvider extends ContentProvider {
        /**
         * Every ContentValues passed to insert, in call order; it is kept for the provider's
         * lifetime, so the count accumulates across syncs in one test.
         */
        final List<ContentValues> events = new ArrayList<>();

        public boolean onCreate() {
            return true;
        }

        /**
         * Answers every query with a single row whose first value is calendar id 7, whatever the
         * projection and selection. The sync writes that id into each event.
         */
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            MatrixCursor calendars = new MatrixCursor(projection);
            calendars.addRow(new Object[]{7L});
            return calendars;
        }

        public Uri insert(Uri uri, ContentValues values) {
            events.add(values);
            // Returns a row id equal to the number of inserts so far, so the first event gets id
            // 1.
            return ContentUris.withAppendedId(uri, events.size());
        }

        public String getType(Uri uri) {
            return null;
        }

        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    private void tapSync() throws Exception {
        ((ViewGroup) activity.findViewById(R.id.task_button)).getChildAt(0).performClick();
        // The sync's finishing toast is the signal that it is done, so callers reset ShadowToast
        // before a second sync.
        TestBackend.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
    }

    @Test
    public void syncWritesEachFavouriteIntoTheCalendarAndSaysHowMany() throws Exception {
        // Registering under CalendarContract.AUTHORITY routes the app's calendar queries and
        // inserts to this provider.
        CalendarProvider calendar = Robolectric.setupContentProvider(CalendarProvider.class, CalendarContract.AUTHORITY);
        // a favourite without a time goes last and stays out of the calendar
        JsonObject onDemand = server.getState().getAsJsonArray("Sessions").get(6).getAsJsonObject().deepCopy();
        // The copy of the seventh session gets a new id s11 and loses both dates, and is then
        // added to user 101's favourites.
        onDemand.addProperty("Id", "s11");
        onDemand.remove("StartDate");
        onDemand.remove("EndDate");
        server.getState().getAsJsonArray("Sessions").add(onDemand);
        server.getState().getAsJsonObject("Favorites").getAsJsonArray("101").add("s11");
        signInAndFetch("101", "token-ada");
        openMainScreen();

        tapSync();
        // User 101's three timed favourites are written, and s11 without a time is left out, so
        // the count is 3, not 4.
        assertEquals("3 sessions added to your calendar", ShadowToast.getTextOfLatestToast());
        assertEquals(3, calendar.events.size());
        ContentValues event = calendar.events.get(1);
        assertEquals("Midnight hack", event.getAsString(CalendarContract.Events.TITLE));
        assertEquals(7L, (long) event.getAsLong(CalendarContract.Events.CALENDAR_ID));
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mmZ");
        // DTSTART is 00:30 in Berlin (+0100) on March 11, the same instant as 23:30 UTC on March
        // 10.
        assertEquals(format.parse("2027-03-11T00:30+0100").getTime(), (long) event.getAsLong(CalendarContract.Events.DTSTART));
        assertEquals("Europe/Berlin", event.getAsString(CalendarContract.Events.EVENT_TIMEZONE));

        // Clearing the toast makes the next tapSync wait for the new sync's own toast instead of
        // returning on the old one.
        ShadowToast.reset();
        signInAndFetch("200", "token-acme");
        openMainScreen();
        tapSync();
        assertEquals("Nothing to sync", ShadowToast.getTextOfLatestToast());
        // User 200 has nothing to sync, and the provider still holds user 101's three events, so
        // the count stays 3.
        assertEquals(3, calendar.events.size());
    }

    @Test
    public void recommendationsLeaveOutFavourites() throws Exception {
        signInAndFetch("101", "token-ada");
        openMainScreen();

        TestBackend.waitUntil(() -> card().getVisibility() == View.VISIBLE);
        assertEquals(asList("Opening keynote", "Sensor fusion", "Closing talk"), recommended());
        // The keynote row is the first child of the card's first child.
        View keynote = ((ViewGroup) card().getChildAt(0)).getChildAt(0);
        assertEquals("9:00 AM - 10:00 AM", text(keynote, R.id.agenda_time));
        assertEquals("Hall A", text(keynote, R.id.agenda_location));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.suggested_session_header).getVisibility());
    }

    @Test
    public void fewerThanThreeRecommendationsStayHiddenUntilSlidingUpFetchesMore() throws Exception {
        signInAndFetch("103", "token-alan");
        openMainScreen();
        // User 103 gets only two recommendations, and with fewer than three both the card and its
        // header stay gone.
        TestBackend.waitUntil(() -> card().getSessions().size() == 2);
        assertEquals(View.GONE, card().getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.suggested_session_header).getVisibility());

        // Adds s7 to user 104's favourites on the server before the panel is reopened, so the next
        // fetch sees changed data.
        JsonArray katherine = server.getState().getAsJsonObject("Favorites").getAsJsonArray("104");
        katherine.add("s7");
        activity.findViewById(R.id.my_agenda_panel_handle).performClick();
        // The first click on the handle collapses the panel, and the second one opens it again and
        // fetches recommendations anew.
        assertEquals(View.GONE, activity.findViewById(R.id.my_agenda_panel_content).getVisibility());
        activity.findViewById(R.id.my_agenda_panel_handle).performClick();

        TestBackend.waitUntil(() -> card().getVisibility() == View.VISIBLE);
        assertEquals(asList("Lightning talks", "Midnight hack", "Safety panel"), recommended());
    }

    /**
     * Shows one day of list l1, optionally below a parent session, in a NestedAgendaListFragment
     * that replaces the host's content. It points the activity field at the host so rows() reads
     * from it.
     */
    private List<String> listDay(FragmentActivity host, String day, String parentId) throws Exception {
        NestedAgendaListFragment fragment = new NestedAgendaListFragment();
        Bundle args = new Bundle();
        args.putString(NestedAgendaListFragment.ARG_LIST_ID, "l1");
        // Noon of the day in the device zone (UTC) is 13:00 in Berlin, still the same date, so the
        // day chosen is the same in both zones.
        args.putLong(NestedAgendaListFragment.ARG_DATE, new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(day + " 12:00").getTime());
        args.putString(NestedAgendaListFragment.ARG_PARENT_ID, parentId);
        fragment.setArguments(args);
        host.getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
        activity = host;
        // Waits for both the view and the loaded view models before the rows are read.
        TestBackend.waitUntil(() -> fragment.getView() != null && fragment.mAgendaViewModels != null);
        return rows();
    }

    @Test
    public void aDayOfAListShowsItsTopLevelSessionsInTheEventsTimeZone() throws Exception {
        signInAndFetch("101", "token-ada");
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();

        assertEquals(asList("Opening keynote", "Robot vision", "Lightning talks"), listDay(host, "2027-03-10", null));
        assertEquals("2 microsessions", text(row(2), R.id.microsession_count));
        // Robot vision, a favourite of user 101 in the first test, shows the agenda icon and the
        // keynote does not.
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.agenda_icon).getVisibility());
        assertEquals(View.GONE, row(0).findViewById(R.id.agenda_icon).getVisibility());
        assertEquals(asList("Midnight hack", "Safety panel"), listDay(host, "2027-03-11", null));
        // With parent s3 the list shows only that session's microsessions for the day.
        assertEquals(asList("Gripper design", "Swarm control"), listDay(host, "2027-03-10", "s3"));

        // an event without a time zone lists its days in the device's
        JsonObject event = server.getState().getAsJsonObject("Event");
        event.remove("TimeZone");
        StateManager.setCurrentEvent(host, TestBackend.fromServer(event, Admin.class));
        // In UTC, Midnight hack starts at 23:30 on March 10, so March 11 holds only the Safety
        // panel.
        assertEquals(asList("Safety panel"), listDay(host, "2027-03-11", null));
    }

    @Test
    public void rowsStartingTogetherCompareEqual() {
        // Two headers made with the same start and label must compare as 0.
        AgendaViewModel header = new AgendaViewModel(0, "Monday");
        assertEquals(0, header.compareTo(new AgendaViewModel(0, "Monday")));
    }
}
