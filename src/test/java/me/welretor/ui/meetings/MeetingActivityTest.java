package me.welretor.ui.meetings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.GradientDrawable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import com.google.gson.JsonObject;

import de.greenrobot.event.EventBus;

import backend.BackendServer;
import me.welretor.R;
import me.welretor.TestBackend;
import me.welretor.WelreTorApplication;
import me.welretor.events.RequestMeetingEvent;
import me.welretor.model.Meeting;
import me.welretor.ui.requestmeeting.RequestErrorFragment;

/**
 * Robolectric tests of the meetings screens; each starts a backend and signs in as user 101 unless
 * a test signs in someone else.
 */
@RunWith(RobolectricTestRunner.class)
public class MeetingActivityTest {

    private BackendServer server;
    private MeetingActivity activity;
    private ActivityController<MeetingActivity> controller;

    @Before
    public void setUp() throws Exception {
        server = TestBackend.start();
        TestBackend.signIn("101", "Ada", "token-ada");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void open() throws Exception {
        controller = Robolectric.buildActivity(MeetingActivity.class,
                MeetingActivity.createMeetingActivityIntent(WelreTorApplication.getInstance())).setup();
        activity = controller.get();
        // The list is loaded once its progress view is GONE.
        TestBackend.waitUntil(() -> activity.findViewById(R.id.base_list_progress) != null
                && activity.findViewById(R.id.base_list_progress).getVisibility() == View.GONE);
    }

    private Fragment current() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.root_container);
    }

    private RecyclerView list() {
        return (RecyclerView) activity.findViewById(R.id.scheduledMeetings);
    }

    private String rowText(int row, int id) throws Exception {
        return ((TextView) TestBackend.row(list(), row).findViewById(id)).getText().toString();
    }

    private int indicatorColor(int row) throws Exception {
        ImageView indicator = (ImageView) TestBackend.row(list(), row).findViewById(R.id.status_indicator_icon);
        // The status colour is read from the indicator's GradientDrawable.
        return ((GradientDrawable) indicator.getDrawable()).getColor().getDefaultColor();
    }

    @Test
    public void listShowsTheSignedInUsersMeetingsInTheEventsTimeZone() throws Exception {
        // Removed before opening, so row 3 is listed with an empty date and time.
        serverMeeting(3).remove("Time");
        open();

        assertEquals(4, list().getAdapter().getItemCount());
        assertEquals("Roadmap chat", rowText(1, R.id.meeting_title));
        // Times are shown in the event's zone, e.g. 9:00 AM - 9:30 AM.
        assertEquals("Wednesday, March 10, 9:00 AM - 9:30 AM", rowText(1, R.id.date_time));
        assertEquals("Lounge A", rowText(1, R.id.location));
        assertEquals("Pending your response", rowText(1, R.id.meeting_status));
        assertEquals("Booth demo", rowText(2, R.id.meeting_title));
        assertEquals("Confirmed", rowText(2, R.id.meeting_status));
        assertEquals("Follow-up", rowText(3, R.id.meeting_title));
        assertEquals("Pending their response", rowText(3, R.id.meeting_status));
        assertEquals("", rowText(3, R.id.date_time));
        assertEquals(activity.getResources().getColor(android.R.color.holo_orange_dark), indicatorColor(1));
        assertEquals(activity.getResources().getColor(android.R.color.holo_green_dark), indicatorColor(2));
        assertEquals("Meetings", activity.getSupportActionBar().getTitle());
        // The "view" metric reaches the server asynchronously, tagged with user 101.
        TestBackend.waitUntil(() -> server.getState().getAsJsonArray("Metrics").toString()
                .contains("{\"MetricType\":\"view\",\"Identifier\":\"meetingViewAll\",\"Metadata\":{},\"UserId\":\"101\"}"));

        // the meeting without a time opens too
        TestBackend.row(list(), 3).performClick();
        waitForScreen(MeetingDetailsFragment.class);
    }

    private JsonObject serverMeeting(int index) {
        return server.getState().getAsJsonArray("Meetings").get(index).getAsJsonObject();
    }

    private int serverStatus(int index) {
        // InviteStatusID of the first member. The tests below wait for 1 after accepting, 2 after
        // declining and 3 after canceling.
        return serverMeeting(index).getAsJsonArray("Members").get(0).getAsJsonObject().get("InviteStatusID").getAsInt();
    }

    private void click(int id) throws Exception {
        // performClick fires even on a hidden or disabled view, so this first checks that a user
        // could actually tap it.
        assertTrue(activity.findViewById(id).isEnabled() && activity.findViewById(id).isShown());
        activity.findViewById(id).performClick();
        TestBackend.waitUntil(() -> true);
    }

    /**
     * Taps the button and leaves with back while the stand-in is busy, then lets a second go by,
     * time enough for the answer, and checks that the list is still shown.
     */
    private void tapAndLeaveBeforeTheAnswer(int id) throws Exception {
        // Both the click and the back press happen while this block holds the server object's
        // lock.
        synchronized (server) {
            activity.findViewById(id).performClick();
            activity.onBackPressed();
        }
        long end = System.currentTimeMillis() + 1000;
        TestBackend.waitUntil(() -> System.currentTimeMillis() > end);
        assertTrue(current() instanceof MeetingListFragment);
    }

    private <T> T waitForScreen(Class<T> screen) throws Exception {
        // A just-added fragment has no view yet, so the wait also checks getView().
        TestBackend.waitUntil(() -> screen.isInstance(current()) && current().getView() != null);
        return screen.cast(current());
    }

    /** Opens the details of the list's row. */
    private MeetingDetailsFragment openDetails(int row) throws Exception {
        open();
        TestBackend.row(list(), row).performClick();
        return waitForScreen(MeetingDetailsFragment.class);
    }

    /** The second row's cancel screen with a reason given, its meeting gone from the stand-in. */
    private void openCancelForAMeetingTheServerLost() throws Exception {
        // Row 2 shows the meeting at server index 1, which the next steps remove.
        openDetails(2);
        click(R.id.cancel_button);
        waitForScreen(MeetingCancelFragment.class);
        ((TextView) activity.findViewById(R.id.cancel_reason_text)).setText("Sick");
        server.getState().getAsJsonArray("Meetings").remove(1);
    }

    @Test
    public void aUserWithoutMeetingsSeesTheEmptyView() throws Exception {
        TestBackend.signIn("200", "Acme", "token-acme");
        open();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty_view).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.scheduledMeetings).getVisibility());
    }

    @Test
    public void aFailedFetchShowsTheSyncErrorWhoseTryAgainFetchesAgain() throws Exception {
        // The backend is stopped before the activity is built, so its very first fetch fails.
        server.stop();
        activity = Robolectric.buildActivity(MeetingActivity.class,
                MeetingActivity.createMeetingActivityIntent(WelreTorApplication.getInstance())).setup().get();
        RequestErrorFragment error = waitForScreen(RequestErrorFragment.class);
        assertEquals(3, error.getErrorType());

        // A new server is started and stored in the field, so tearDown stops the running one.
        server = TestBackend.start();
        click(R.id.try_again_option);
        waitForScreen(MeetingListFragment.class);
        TestBackend.waitUntil(() -> list().getAdapter().getItemCount() == 4);
    }

    @Test
    public void acceptingAnInvitationConfirmsItOnTheServerAndInTheList() throws Exception {
        MeetingDetailsFragment details = openDetails(1);
        assertEquals("Grace Hopper", ((TextView) activity.findViewById(R.id.meeting_person)).getText().toString());
        assertEquals("Pending your response", ((TextView) activity.findViewById(R.id.meeting_status)).getText().toString());

        click(R.id.accept_button);
        TestBackend.waitUntil(() -> serverStatus(0) == 1);
        TestBackend.waitUntil(() -> "Confirmed".equals(((TextView) activity.findViewById(R.id.meeting_status)).getText().toString()));
        assertEquals(View.GONE, activity.findViewById(R.id.accept_button).getVisibility());

        TestBackend.tapUp(activity);
        waitForScreen(MeetingListFragment.class);
        assertEquals("Confirmed", rowText(1, R.id.meeting_status));
    }

    @Test
    public void decliningMarksTheMeetingDeclined() throws Exception {
        openDetails(1);
        click(R.id.decline_button);
        waitForScreen(MeetingDeclineFragment.class);

        click(R.id.decline_meeting_button);
        TestBackend.waitUntil(() -> serverStatus(0) == 2);
        TestBackend.waitUntil(() -> "Meeting declined".equals(((TextView) activity.findViewById(R.id.decline_title)).getText().toString()));
        assertEquals("Declined", activity.getSupportActionBar().getTitle());

        TestBackend.tapButton(activity, R.id.done);
        waitForScreen(MeetingListFragment.class);
        // The declined meeting leaves the list: 4 rows become 3.
        assertEquals(3, list().getAdapter().getItemCount());
    }

    @Test
    public void cancelingNeedsAReasonAndCancelsForEveryone() throws Exception {
        openDetails(2);
        click(R.id.cancel_button);
        waitForScreen(MeetingCancelFragment.class);
        // The cancel button stays disabled for an empty or whitespace-only reason.
        assertFalse(activity.findViewById(R.id.cancel_meeting_button).isEnabled());
        ((TextView) activity.findViewById(R.id.cancel_reason_text)).setText("   ");
        assertFalse(activity.findViewById(R.id.cancel_meeting_button).isEnabled());
        ((TextView) activity.findViewById(R.id.cancel_reason_text)).setText("Flight moved");
        assertTrue(activity.findViewById(R.id.cancel_meeting_button).isEnabled());

        click(R.id.cancel_meeting_button);
        TestBackend.waitUntil(() -> serverStatus(1) == 3);
        assertEquals("Flight moved", serverMeeting(1).get("CancelReason").getAsString());
        TestBackend.waitUntil(() -> "Meeting canceled".equals(((TextView) activity.findViewById(R.id.cancel_title)).getText().toString()));

        activity.onBackPressed();
        waitForScreen(MeetingListFragment.class);
        assertEquals(3, list().getAdapter().getItemCount());
    }

    @Test
    public void aMeetingCanceledMeanwhileShowsTheAlreadyCanceledScreen() throws Exception {
        openDetails(1);
        click(R.id.decline_button);
        waitForScreen(MeetingDeclineFragment.class);
        // The meeting is marked canceled on the server after the decline screen opened, so the
        // decline gets error type 4.
        serverMeeting(0).getAsJsonArray("Members").get(0).getAsJsonObject().addProperty("InviteStatusID", 3);

        click(R.id.decline_meeting_button);
        assertEquals(4, waitForScreen(RequestErrorFragment.class).getErrorType());
        click(R.id.try_again_option);
        waitForScreen(MeetingListFragment.class);
        assertEquals(3, list().getAdapter().getItemCount());
    }

    @Test
    public void otherFailuresShowTheRetryableSyncError() throws Exception {
        openCancelForAMeetingTheServerLost();
        click(R.id.cancel_meeting_button);
        // A meeting missing on the server gets error type 2, the same as the lost connection
        // below.
        assertEquals(2, waitForScreen(RequestErrorFragment.class).getErrorType());

        TestBackend.tapButton(activity, R.id.cancel);
        MeetingCancelFragment cancel = waitForScreen(MeetingCancelFragment.class);
        server.stop();
        click(R.id.cancel_meeting_button);
        // Waits for the cancel screen to be replaced before looking for the new error screen.
        TestBackend.waitUntil(() -> current() != cancel);
        assertEquals(2, waitForScreen(RequestErrorFragment.class).getErrorType());
        // Restarted so tearDown has a running server to stop.
        server = TestBackend.start();
    }

    @Test
    public void aRecreatedScreenKeepsOneListThatTheDetailsReturnTo() throws Exception {
        open();
        controller.recreate();
        activity = controller.get();
        TestBackend.waitUntil(() -> list() != null && list().getAdapter().getItemCount() == 4);
        // After recreation exactly one added list fragment must remain, not a restored one plus a
        // new one.
        assertEquals(1, activity.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof MeetingListFragment && f.isAdded()).count());

        TestBackend.row(list(), 1).performClick();
        waitForScreen(MeetingDetailsFragment.class);
        // a removed invite returns to the list, though no pending invites are shown
        EventBus.getDefault().post(new RequestMeetingEvent<>(new Meeting(), 6));
        waitForScreen(MeetingListFragment.class);
    }

    @Test
    public void leavingBeforeAFailedCancelOrDeclineAnswersStaysOnTheList() throws Exception {
        openCancelForAMeetingTheServerLost();
        // Leaving before the failing answer arrives must not bring up an error screen over the
        // list.
        tapAndLeaveBeforeTheAnswer(R.id.cancel_meeting_button);

        TestBackend.row(list(), 1).performClick();
        waitForScreen(MeetingDetailsFragment.class);
        click(R.id.decline_button);
        waitForScreen(MeetingDeclineFragment.class);
        // Removing the first server meeting makes the decline fail.
        server.getState().getAsJsonArray("Meetings").remove(0);
        tapAndLeaveBeforeTheAnswer(R.id.decline_meeting_button);
    }
}
