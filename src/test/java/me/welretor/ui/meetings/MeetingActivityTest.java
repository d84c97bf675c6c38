package me.welretor.ui.meetings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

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

@RunWith(RobolectricTestRunner.class)
public class MeetingActivityTest {

    private BackendServer server;
    private MeetingActivity activity;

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
        activity = Robolectric.buildActivity(MeetingActivity.class,
                MeetingActivity.createMeetingActivityIntent(WelreTorApplication.getInstance())).setup().get();
        TestBackend.waitUntil(() -> activity.findViewById(R.id.base_list_progress) != null
                && activity.findViewById(R.id.base_list_progress).getVisibility() == View.GONE);
    }

    private Fragment current() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.root_container);
    }

    private String rowText(int row, int id) {
        ViewGroup list = (ViewGroup) activity.findViewById(R.id.scheduledMeetings);
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    @Test
    public void listShowsTheSignedInUsersMeetingsInTheEventsTimeZone() throws Exception {
        open();

        ViewGroup list = (ViewGroup) activity.findViewById(R.id.scheduledMeetings);
        assertEquals(4, list.getChildCount());
        assertEquals("Roadmap chat", rowText(1, R.id.meeting_title));
        assertEquals("Wednesday, March 10, 9:00 AM - 9:30 AM", rowText(1, R.id.date_time));
        assertEquals("Lounge A", rowText(1, R.id.location));
        assertEquals("Pending your response", rowText(1, R.id.meeting_status));
        assertEquals("Booth demo", rowText(2, R.id.meeting_title));
        assertEquals("Confirmed", rowText(2, R.id.meeting_status));
        assertEquals("Follow-up", rowText(3, R.id.meeting_title));
        assertEquals("Pending their response", rowText(3, R.id.meeting_status));
        assertEquals("Meetings", activity.getSupportActionBar().getTitle());
    }
}
