/*
 * Drives SignInEventPickerActivity under Robolectric against TestBackend. Each test starts the
 * backend and stores a signed-in global account whose password token matches the backend's first
 * account. Tests then shape the backend's JSON state with the helpers before opening the screen.
 * Because events load and sign-in steps run asynchronously, open and waitForChainEnd poll with
 * TestBackend.waitUntil. waitForChainEnd also idles the main looper so that posted UI work runs.
 */
package me.welretor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import backend.BackendServer;
import me.welretor.ui.OnboardingFlowActivity;
import me.welretor.alarm.AgendaAlarmService;
import me.welretor.db.tables.ItemTable;
import me.welretor.model.GlobalUser;
import me.welretor.ui.util.UIUtils;

@RunWith(RobolectricTestRunner.class)
public class SignInEventPickerActivityTest {

    /**
     * One day in milliseconds; addEvent scales it by fractional day counts.
     */
    private static final long DAY = TimeUnit.DAYS.toMillis(1);

    private final WelreTorApplication app = WelreTorApplication.getInstance();
    private BackendServer server;
    private SignInEventPickerActivity activity;

    @Before
    public void setUp() throws Exception {
        // The backend must run before any account or event is touched, and tearDown stops it after
        // each test.
        server = TestBackend.start();
        // The global user set below carries the same password token, so the stored account and the
        // backend's first account agree.
        account().addProperty("PasswordToken", "account-ada");
        StateManager.keepUsername(app, "ada@example.com");
        GlobalUser globalUser = new GlobalUser();
        globalUser.setPasswordToken("account-ada");
        StateManager.setGlobalUser(app, globalUser);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * The first entry of the backend's "Accounts" array, which setEvents and setUp edit.
     */
    private JsonObject account() {
        return server.getState().getAsJsonArray("Accounts").get(0).getAsJsonObject();
    }

    /**
     * Replaces the account's event ids. Called with no ids, it leaves an empty array, which the
     * add-event test uses.
     */
    private void setEvents(String... ids) {
        JsonArray eventIds = new JsonArray();
        for (String id : ids) {
            eventIds.add(id);
        }
        account().add("EventIds", eventIds);
    }

    /** Adds an event to the stand-in that started and ended the given days from now. */
    private void addEvent(String id, double startDays, double endDays) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        // A deep copy of the first sample event, so editing the new event's fields leaves the
        // original's untouched.
        JsonObject event = server.getState().getAsJsonArray("Events").get(0).getAsJsonObject().deepCopy();
        event.addProperty("Id", id);
        event.addProperty("Name", "Event " + id);
        event.addProperty("StartDate", format.format(new Date(System.currentTimeMillis() + (long) (startDays * DAY))));
        event.addProperty("EndDate", format.format(new Date(System.currentTimeMillis() + (long) (endDays * DAY))));
        server.getState().getAsJsonArray("Events").add(event);
    }

    private void open() throws Exception {
        activity = Robolectric.buildActivity(SignInEventPickerActivity.class,
                new Intent(app, SignInEventPickerActivity.class)).setup().get();
        // setup() has run create, start and resume, but the events arrive asynchronously, so the
        // helper waits until the list has an adapter.
        TestBackend.waitUntil(() -> list().getAdapter() != null);
    }

    private ListView list() {
        return (ListView) activity.findViewById(R.id.signin_event_list);
    }

    private String rowText(int row, int id) {
        View view = list().getAdapter().getView(row, null, list());
        // Header rows may be a bare TextView, while event rows hold the text under the given id. A
        // null convertView makes the adapter build a fresh view each time.
        return view instanceof TextView ? ((TextView) view).getText().toString() : ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Waits for the chain to reach 100 % and lets the completion animation play. */
    private void waitForChainEnd() throws Exception {
        TestBackend.waitUntil(() -> {
            // Each poll runs 100 ms of main-looper time so that posted work and the completion
            // animation advance, until the activity finishes.
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            return activity.isFinishing();
        });
    }

    @Test
    public void listsTheAccountsEventsSortedInUpcomingAndPastWithTheSelectedOneMarked() throws Exception {
        addEvent("evt-3", -2, -0.5);
        addEvent("evt-4", -3, -1.5);
        setEvents("evt-1", "evt-2", "evt-3", "evt-4");
        TestBackend.signIn("101", "Ada", "token-ada");
        open();

        assertEquals("Signed in as ada@example.com", ((TextView) activity.findViewById(R.id.signin_signed_in_as)).getText().toString());
        // Expected row order: an Upcoming header, the upcoming events, a row with blank text, a
        // Past header, then the past events.
        String[] rows = {"Upcoming", "Event evt-3", "Robotics Summit", "", "Past", "Sensors Expo 2025", "Event evt-4"};
        assertEquals(rows.length, list().getAdapter().getCount());
        for (int row = 0; row < rows.length; row++) {
            assertEquals(rows[row], rowText(row, R.id.signin_event_name));
        }
        assertEquals("Messe Berlin, Hall 2", rowText(2, R.id.signin_event_location));
        assertFalse(rowText(2, R.id.signin_event_time).isEmpty());
        // Row 2 carries the visible current-event indicator, while row 1 keeps its indicator
        // INVISIBLE, which still takes up layout space.
        assertEquals(View.VISIBLE, list().getAdapter().getView(2, null, list()).findViewById(R.id.signin_current_event_indicator_view).getVisibility());
        assertEquals(View.INVISIBLE, list().getAdapter().getView(1, null, list()).findViewById(R.id.signin_current_event_indicator_view).getVisibility());
        // With events listed, the add-event layout stays hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.signin_add_event_layout).getVisibility());
    }

    @Test
    public void tappingAnEventSignsInToItAndStoresEverythingTheEventNeeds() throws Exception {
        open();
        // No progress dialog exists before an event is tapped.
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag(SignInEventPickerActivity.EVENT_PICKER_DIALOG_TAG) == null);
        // Child 0 is the section header, so child 1 is the first event.
        list().getChildAt(1).performClick();
        waitForChainEnd();

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("evt-1", EventConfigManager.getInstance(app).getEventConfig().getId());
        assertEquals("101", StateManager.getUserId(app));
        assertEquals("token-ada", StateManager.getUserToken(app));
        assertEquals("ada@example.com", StateManager.getUsername(app));
        // The floor-plan asset ends up in event_assets under its URL's last path segment, as
        // ConfigAndAssetsDownloader names it.
        assertTrue(new File(app.getFilesDir(), "event_assets/floor-plan.txt").exists());
        // The downloaded config's PrimaryColor is parsed by Color.parseColor, which gives full
        // alpha, hence the FF prefix.
        assertEquals(0xFF2E7D32, UIUtils.getPrimaryColor(app));
        Cursor sessions = app.getContentResolver().query(ItemTable.CONTENT_URI, null, ItemTable.FAVOURITE + " = ?", new String[]{"1"}, null);
        assertTrue(sessions.getCount() > 0);
        sessions.close();
        // the event's own sessions only: none of the Sensors Expo's
        sessions = app.getContentResolver().query(ItemTable.CONTENT_URI, null, ItemTable.ID + " = ?", new String[]{"s10"}, null);
        assertEquals(0, sessions.getCount());
        sessions.close();

        // The chain asks AgendaAlarmService to CREATE reminders.
        Intent create = lastAlarmService();
        assertEquals("CREATE", create.getStringExtra("action"));
        // Robolectric records started services without running them, so the test runs the service
        // itself and then waits for an alarm to be scheduled.
        Robolectric.buildService(AgendaAlarmService.class, create).create().startCommand(0, 1);
        TestBackend.waitUntil(() -> !shadowOf((AlarmManager) app.getSystemService(AlarmManager.class)).getScheduledAlarms().isEmpty());
    }

    /** The last intent the chain started the session reminders with. */
    private Intent lastAlarmService() {
        Intent alarms = null;
        // Drains Robolectric's queue of started services and keeps the last AgendaAlarmService
        // intent, or null when there is none.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            alarms = started.getComponent().getClassName().equals(AgendaAlarmService.class.getName()) ? started : alarms;
        }
        return alarms;
    }

    @Test
    public void theOnlyEventIsSelectedWithoutATap() throws Exception {
        // One event only, which the screen selects and signs in to without any tap.
        setEvents("evt-2");
        open();
        waitForChainEnd();

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("evt-2", EventConfigManager.getInstance(app).getEventConfig().getId());
        // the event turns session reminders off
        assertEquals("CANCEL", lastAlarmService().getStringExtra("action"));
    }

    @Test
    public void aFailedDataDumpShowsItsToastAndStops() throws Exception {
        setEvents("evt-1");
        // With no "Sessions" in the backend's state, the event's data download fails.
        server.getState().remove("Sessions");
        open();
        TestBackend.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);

        assertEquals("Could not download the event's data.", ShadowToast.getTextOfLatestToast());
        // A failed chain leaves the screen open instead of finishing.
        assertFalse(activity.isFinishing());
        // the progress dialog lets go, so another event can be picked
        TestBackend.waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag(SignInEventPickerActivity.EVENT_PICKER_DIALOG_TAG) == null);
        // nor does the app count as signed in to the event
        assertNull(StateManager.getUser(app));
    }

    @Test
    public void withoutEventsAddEventOpensTheAddEventFlowFromTheButtonAndTheMenu() throws Exception {
        // No events: the screen shows the add-event layout instead of the list.
        setEvents();
        activity = Robolectric.buildActivity(SignInEventPickerActivity.class,
                new Intent(app, SignInEventPickerActivity.class)).setup().get();
        TestBackend.waitUntil(() -> activity.findViewById(R.id.signin_add_event_layout).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, list().getVisibility());

        ((ViewGroup) activity.findViewById(R.id.signin_add_event_button)).getChildAt(0).performClick();
        // The button click goes to the group's first child, which in a ColoredButton is the Button
        // that holds the listener. Intent has no value equals, so both intents are compared
        // through toUri(0).
        assertEquals(WebOAuthActivity.createIntent(app, WebOAuthActivity.MODE_ADD_EVENT).toUri(0), shadowOf(activity).getNextStartedActivity().toUri(0));
        // The menu's add item must open the same add-event flow as the button.
        TestBackend.tapButton(activity, R.id.menu_add);
        assertEquals(WebOAuthActivity.createIntent(app, WebOAuthActivity.MODE_ADD_EVENT).toUri(0), shadowOf(activity).getNextStartedActivity().toUri(0));
    }

    @Test
    public void logOutAfterConfirmingForgetsTheAccountAndTheEvent() throws Exception {
        TestBackend.signIn("101", "Ada", "token-ada");
        open();

        // Logging out asks for confirmation first, and the positive button confirms.
        TestBackend.tapMenu(activity, R.id.menu_logout);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestBackend.waitUntil(() -> activity.isFinishing());
        assertEquals(OnboardingFlowActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertNull(StateManager.getUser(app));
        assertNull(StateManager.getUsername(app));
        assertNull(StateManager.getGlobalUser(app));
        // After logout the selected event id is the empty string rather than null.
        assertEquals("", EventConfigManager.getInstance(app).getEventConfig().getId());
    }

    @Test
    public void upAndBackCancel() throws Exception {
        open();
        TestBackend.tapUp(activity);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());

        open();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }
}
