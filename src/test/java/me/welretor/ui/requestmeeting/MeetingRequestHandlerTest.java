/*
 * Tests the meeting availability fetch of MeetingRequestHandler, with user 102 signed in as
 * requester and user 101 as requestee. firstDaySlots asks for slots of the given length and waits
 * until the handler stores the response. It checks that exactly one result arrived and that the
 * duration was kept. It then formats each slot in Berlin time and keeps only the March 10 times
 * before 15:00, as HH:mm. Any error fails the test because onError throws.
 */
package me.welretor.ui.requestmeeting;

import static org.junit.Assert.assertEquals;

import com.android.volley.VolleyError;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import backend.BackendServer;
import me.welretor.TestBackend;
import me.welretor.model.MeetingRequestResponse;
import me.welretor.model.User;

@RunWith(RobolectricTestRunner.class)
public class MeetingRequestHandlerTest {

    private BackendServer server;

    @Before
    public void startServer() throws Exception {
        server = TestBackend.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** The free start times of Ada (101) on the first event day, in the event's zone. */
    private List<String> firstDaySlots(int minutes) throws Exception {
        User requester = TestBackend.signIn("102", "Grace", "token-grace");
        User ada = User.createUserForCircularPersonView("101", "Ada", "Lovelace", null, null);
        MeetingRequestHandler handler = new MeetingRequestHandler(requester, ada);
        List<MeetingRequestResponse> results = new ArrayList<>();
        handler.addCallback(new MeetingRequestHandler.MeetingAvailabilityCallback() {
            @Override
            public void onResult(MeetingRequestResponse result) {
                results.add(result);
            }

            @Override
            public void onError(VolleyError error) {
                throw new AssertionError(error);
            }
        });
        handler.getMeetingAvailability(ada, minutes);
        // Polls the handler's stored response and not the results list, and the size check below
        // then proves the callback fired once.
        TestBackend.waitUntil(() -> handler.getMeetingRequestResponse() != null);
        assertEquals(1, results.size());
        assertEquals(minutes, handler.getCurrentDuration());

        SimpleDateFormat format = new SimpleDateFormat("MM-dd HH:mm");
        format.setTimeZone(TimeZone.getTimeZone("Europe/Berlin"));
        List<String> slots = new ArrayList<>();
        for (Date slot : results.get(0).getAvailableSlots()) {
            String text = format.format(slot);
            // The fixed-width "MM-dd HH:mm" text makes string comparison follow time order: "03-10
            // 14:45" sorts before "03-10 15:00". substring(6) then drops the "03-10 " prefix.
            if (text.startsWith("03-10") && text.compareTo("03-10 15:00") < 0) {
                slots.add(text.substring(6));
            }
        }
        return slots;
    }

    /**
     * Slots step by 15 minutes, and a 30-minute slot must end by the next booking: 10:30 is
     * offered, while 10:45 would run into the 11:00 booking, and offers resume at 12:00.
     */
    @Test
    public void slotsSkipTheRequesteesMeetingsForThirtyMinutes() throws Exception {
        // Ada is booked 09:00-09:30 and 11:00-12:00; her declined 14:00-15:00 meeting holds no time.
        assertEquals(List.of("09:30", "09:45", "10:00", "10:15", "10:30", "12:00", "12:15", "12:30", "12:45",
                "13:00", "13:15", "13:30", "13:45", "14:00", "14:15", "14:30", "14:45"), firstDaySlots(30));
    }
}
