/*
 * Drives the meeting request flow of RequestMeetingActivity against the test backend, with user
 * 102 signed in before each test. The open helper builds the activity for a seed user, and
 * waitForScreen polls the fragment in root_container. The choose helper taps list items by label,
 * and fillInAndTapNext fills location and description. The send helper taps Send and waits until
 * the server holds seven meetings, one more than the six it starts with. The tests check the
 * stored meeting, a change of duration, the choice of booth staff, a taken slot, offline retries
 * and recreation.
 */
package me.welretor.ui.requestmeeting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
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
import org.robolectric.android.controller.ActivityController;

import backend.BackendServer;
import me.welretor.R;
import me.welretor.TestBackend;
import me.welretor.WelreTorApplication;
import me.welretor.model.User;

@RunWith(RobolectricTestRunner.class)
public class RequestMeetingActivityTest {

    private BackendServer server;
    private ActivityController<RequestMeetingActivity> controller;
    private RequestMeetingActivity activity;

    @Before
    public void setUp() throws Exception {
        server = TestBackend.start();
        TestBackend.signIn("102", "Grace", "token-grace");
    }

    @After
    public void tearDown() {
        // Its fragments leave the app-wide event bus, so the next test's events reach only its own.
        controller.pause().stop().destroy();
        server.stop();
    }

    /** Opens the request form for the seed user, as the profile screens do. */
    private void open(int seedUser, RequestMeetingActivity.CALLING_ACTIVITY callingActivity) throws Exception {
        // The seed index picks an entry of the server's Users array, which is converted into the
        // app's User model.
        User requestee = TestBackend.fromServer(server.getState().getAsJsonArray("Users").get(seedUser), User.class);
        controller = Robolectric.buildActivity(RequestMeetingActivity.class, RequestMeetingActivity.createRequestMeetingActivityIntent(
                WelreTorApplication.getInstance(), requestee, callingActivity)).setup();
        activity = controller.get();
        waitForScreen(RequestMeetingMainFragment.class);
    }

    private Fragment current() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.root_container);
    }

    private <T> T waitForScreen(Class<T> screen) throws Exception {
        // The fragment has to be both of the right class and already have a view, because it can
        // be attached before its view exists.
        TestBackend.waitUntil(() -> screen.isInstance(current()) && current().getView() != null);
        return screen.cast(current());
    }

    private View formRow(int row) throws Exception {
        return TestBackend.row((RecyclerView) activity.findViewById(R.id.recycler_view), row);
    }

    private String rowText(int row, int id) throws Exception {
        return ((TextView) formRow(row).findViewById(id)).getText().toString();
    }

    /** Picks the choice with the label on the list screen. */
    private void choose(Class<? extends RequestMeetingChoiceFragment> screen, String label) throws Exception {
        // The choice screens' root view is the ListView itself, and its adapter items are the
        // label strings.
        ListView list = (ListView) waitForScreen(screen).getView();
        TestBackend.waitUntil(() -> list.getAdapter() != null);
        for (int position = 0; position < list.getAdapter().getCount(); position++) {
            if (label.equals(list.getAdapter().getItem(position))) {
                list.performItemClick(null, position, position);
                TestBackend.waitUntil(() -> true);
                return;
            }
        }
        throw new AssertionError(label + " not offered");
    }

    /** Fills in the form, which Next waits for, and taps Next. */
    private void fillInAndTapNext() throws Exception {
        ((TextView) formRow(3).findViewById(R.id.input)).setText("Robot arms");
        // With only the description set, Next stays disabled, and it enables once a location is
        // entered as well.
        assertFalse(TestBackend.menuItem(activity, R.id.next).isEnabled());
        ((TextView) formRow(2).findViewById(R.id.input)).setText("Lounge A");
        TestBackend.waitUntil(() -> TestBackend.menuItem(activity, R.id.next).isEnabled());
        TestBackend.tapButton(activity, R.id.next);
    }

    /** Fills in the form and picks the slot, and waits for the confirmation. */
    private void chooseSlot(String slot) throws Exception {
        fillInAndTapNext();
        choose(RequestMeetingTimeFragment.class, slot);
    }

    private JsonObject lastServerMeeting() {
        JsonArray meetings = server.getState().getAsJsonArray("Meetings");
        return meetings.get(meetings.size() - 1).getAsJsonObject();
    }

    private void send() throws Exception {
        waitForScreen(RequestMeetingConfirmationFragment.class);
        activity.findViewById(R.id.send_request_button).performClick();
        // The server starts with six meetings (see the count asserted in the duration test), so
        // seven means the request was stored.
        TestBackend.waitUntil(() -> server.getState().getAsJsonArray("Meetings").size() == 7);
    }

    @Test
    public void aRequestForAFreeSlotIsStoredAsAPendingMeeting() throws Exception {
        open(0, RequestMeetingActivity.CALLING_ACTIVITY.USER_PROFILE);
        assertEquals("Ada Lovelace", rowText(0, android.R.id.text1));
        assertEquals("30 minutes", rowText(1, android.R.id.text2));

        chooseSlot("Wed, Mar 10, 9:30 AM");
        waitForScreen(RequestMeetingConfirmationFragment.class);
        assertEquals("Meet Ada Lovelace\nWed, Mar 10, 9:30 AM - 10:00 AM",
                ((TextView) activity.findViewById(R.id.confirmation_summary)).getText().toString());
        send();

        JsonObject meeting = lastServerMeeting();
        assertEquals(102, meeting.get("RequesterID").getAsInt());
        // The requestee is stored as the only member with InviteStatusID 0, the pending state the
        // test name refers to.
        assertEquals("{\"MemberID\":101,\"InviteStatusID\":0}", meeting.getAsJsonArray("Members").get(0).toString());
        // The slot of 9:30 AM in Berlin is sent as 08:30 UTC, and 30 minutes later it ends at
        // 09:00 UTC.
        assertEquals("2027-03-10T08:30:00+0000", meeting.getAsJsonObject("Time").get("StartTime").getAsString());
        assertEquals("2027-03-10T09:00:00+0000", meeting.getAsJsonObject("Time").get("EndTime").getAsString());
        assertEquals("Lounge A", meeting.get("Location").getAsString());
        assertEquals("Robot arms", meeting.get("Description").getAsString());
        TestBackend.waitUntil(() -> "Request sent".equals(activity.getSupportActionBar().getTitle()));
    }

    @Test
    public void theDurationPickerRefetchesTheSlots() throws Exception {
        open(0, RequestMeetingActivity.CALLING_ACTIVITY.USER_PROFILE);
        // Row 1 is the duration row, which opens the duration picker.
        formRow(1).performClick();
        choose(RequestMeetingTimeSelectorFragment.class, "1 hour");

        waitForScreen(RequestMeetingMainFragment.class);
        assertEquals("1 hour", rowText(1, android.R.id.text2));
        assertEquals(60, activity.getMeetingRequestHandler().getMeetingRequest().getMinutes());
        chooseSlot("Wed, Mar 10, 10:00 AM");
        // Back from the confirmation returns to the time list: at one hour, 10:15 would run into
        // the 11:00 booking, so it is not offered.
        activity.onBackPressed();
        assertFalse(offered("Wed, Mar 10, 10:15 AM"));
        // Returning to the form keeps the location and description entered earlier.
        TestBackend.tapUp(activity);
        waitForScreen(RequestMeetingMainFragment.class);
        assertEquals("Lounge A", rowText(2, R.id.input));
        assertEquals("Robot arms", rowText(3, R.id.input));

        // the time left behind is not sent by trying again after a failed Next
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // Going offline before Next makes the request fail with error type 2.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        TestBackend.tapButton(activity, R.id.next);
        assertEquals(2, waitForScreen(RequestErrorFragment.class).getErrorType());
        shadowOf(connectivity).setActiveNetworkInfo(network);
        activity.findViewById(R.id.try_again_option).performClick();
        waitForScreen(RequestMeetingMainFragment.class);
        // Try again only returns to the form, so the 10:00 slot chosen earlier is not sent and the
        // server still holds six meetings.
        assertEquals(6, server.getState().getAsJsonArray("Meetings").size());
    }

    /** Whether the time list, once loaded, offers the slot. */
    private boolean offered(String slot) throws Exception {
        ListView times = (ListView) waitForScreen(RequestMeetingTimeFragment.class).getView();
        TestBackend.waitUntil(() -> times.getAdapter() != null);
        for (int position = 0; position < times.getAdapter().getCount(); position++) {
            if (slot.equals(times.getAdapter().getItem(position))) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void anExhibitorIsOfferedTheTimesAtWhichOneOfItsStaffIsFree() throws Exception {
        // Katherine joins Alan's 11:00-12:00 meeting, so the booth has no one free then.
        JsonObject busy = server.getState().getAsJsonArray("Meetings").get(1).deepCopy().getAsJsonObject();
        // The copy of meeting 1 gets requester 104, who now has that booking as well.
        busy.addProperty("RequesterID", 104);
        server.getState().getAsJsonArray("Meetings").add(busy);
        open(4, RequestMeetingActivity.CALLING_ACTIVITY.EXHIBITOR_PROFILE);
        fillInAndTapNext();
        // For the booth a slot counts if any staff member is free: 11:00 and 11:30 fall in the
        // hour when everyone is busy, while 10:00 and 12:00 do not.
        assertTrue(offered("Wed, Mar 10, 10:00 AM"));
        assertFalse(offered("Wed, Mar 10, 11:00 AM"));
        assertFalse(offered("Wed, Mar 10, 11:30 AM"));
        assertTrue(offered("Wed, Mar 10, 12:00 PM"));
    }

    @Test
    public void anExhibitorsBoothStaffOrAnyoneAvailableIsMet() throws Exception {
        open(4, RequestMeetingActivity.CALLING_ACTIVITY.EXHIBITOR_PROFILE);
        assertEquals("Choose whom to meet", rowText(0, android.R.id.text1));

        formRow(0).performClick();
        choose(RequestMeetingBoothStaffFragment.class, "Alan Turing");
        waitForScreen(RequestMeetingMainFragment.class);
        assertEquals("Alan Turing", rowText(0, android.R.id.text1));
        // Picking booth staff makes Alan (103) the handler's requestee.
        assertEquals("103", activity.getMeetingRequestHandler().getMeetingRequestee().getUserId());
        // Alan is busy 11:00-12:00, so his times leave it out
        fillInAndTapNext();
        assertFalse(offered("Wed, Mar 10, 11:00 AM"));
        TestBackend.tapUp(activity);
        waitForScreen(RequestMeetingMainFragment.class);
        ((TextView) formRow(2).findViewById(R.id.input)).setText("");

        // The location was cleared above, so that the check in fillInAndTapNext (Next disabled
        // while only the description is set) holds on this second pass.
        formRow(0).performClick();
        choose(RequestMeetingBoothStaffFragment.class, "Anyone available");
        waitForScreen(RequestMeetingMainFragment.class);
        assertEquals("Anyone available", rowText(0, android.R.id.text1));
        // Alan is busy 11:00-12:00, so the server matches Katherine.
        chooseSlot("Wed, Mar 10, 11:00 AM");
        send();
        // With "Anyone available", the server picks member 104 for the 11:00 slot because Alan is
        // busy then.
        assertEquals(104, lastServerMeeting().getAsJsonArray("Members").get(0).getAsJsonObject().get("MemberID").getAsInt());
    }

    @Test
    public void aTakenSlotShowsTheNewTimeScreenThatGoesBackToTheTimes() throws Exception {
        open(0, RequestMeetingActivity.CALLING_ACTIVITY.USER_PROFILE);
        chooseSlot("Wed, Mar 10, 9:30 AM");
        waitForScreen(RequestMeetingConfirmationFragment.class);
        // The copy of meeting 0 moves to 08:45–09:15 UTC, which is 9:45–10:15 in Berlin and
        // overlaps the chosen 9:30–10:00 slot.
        JsonObject taken = server.getState().getAsJsonArray("Meetings").get(0).deepCopy().getAsJsonObject();
        taken.getAsJsonObject("Time").addProperty("StartTime", "2027-03-10T08:45:00+0000");
        taken.getAsJsonObject("Time").addProperty("EndTime", "2027-03-10T09:15:00+0000");
        server.getState().getAsJsonArray("Meetings").add(taken);

        activity.findViewById(R.id.send_request_button).performClick();
        // The server rejects the taken slot with error type 1, and the count of 7 is the six seed
        // meetings plus the added copy, with the request not stored.
        assertEquals(1, waitForScreen(RequestErrorFragment.class).getErrorType());
        assertEquals(7, server.getState().getAsJsonArray("Meetings").size());
        activity.findViewById(R.id.try_again_option).performClick();
        // Try again refetches the times: 9:30 is gone, and 10:15 is offered because it starts when
        // the overlapping meeting ends.
        assertFalse(offered("Wed, Mar 10, 9:30 AM"));
        assertTrue(offered("Wed, Mar 10, 10:15 AM"));
    }

    @Test
    public void offlineShowsTheSyncErrorWhoseTryAgainSendsTheRequest() throws Exception {
        open(0, RequestMeetingActivity.CALLING_ACTIVITY.USER_PROFILE);
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        fillInAndTapNext();
        waitForScreen(RequestMeetingTimeFragment.class);
        // The network is cut only after the time list has loaded, so that it is choosing the slot
        // that fails.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        choose(RequestMeetingTimeFragment.class, "Wed, Mar 10, 9:30 AM");
        assertEquals(2, waitForScreen(RequestErrorFragment.class).getErrorType());

        activity.findViewById(R.id.try_again_option).performClick();
        // While still offline, Try again shows the no-connection layout instead of sending.
        assertTrue(activity.findViewById(R.id.no_connection_parent_layout).isShown());
        shadowOf(connectivity).setActiveNetworkInfo(network);
        activity.findViewById(R.id.try_again_option).performClick();
        TestBackend.waitUntil(() -> server.getState().getAsJsonArray("Meetings").size() == 7);
        assertEquals("2027-03-10T08:30:00+0000", lastServerMeeting().getAsJsonObject("Time").get("StartTime").getAsString());
    }

    @Test
    public void aRecreatedFormKeepsOneMainScreen() throws Exception {
        open(0, RequestMeetingActivity.CALLING_ACTIVITY.USER_PROFILE);
        // After recreation the controller holds a new activity instance, and the test checks that
        // exactly one main fragment is attached and that the flow still sends.
        controller.recreate();
        activity = controller.get();
        waitForScreen(RequestMeetingMainFragment.class);
        assertEquals(1, activity.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof RequestMeetingMainFragment && f.isAdded()).count());

        chooseSlot("Wed, Mar 10, 10:00 AM");
        send();
    }
}
