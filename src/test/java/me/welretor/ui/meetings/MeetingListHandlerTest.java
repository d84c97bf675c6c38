/*
 * Tests the callbacks of MeetingListHandler for the meeting list of the signed-in user. fetch
 * registers a callback that records lists and errors in fields. It waits for the first report and
 * then sleeps 100 ms, so a second, duplicate report would also be counted. Only the tests that
 * need the backend start it, so the teardown stops the server only if one was started; the last
 * test runs with no server at all.
 */
package me.welretor.ui.meetings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.android.volley.NoConnectionError;
import com.android.volley.VolleyError;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import backend.BackendServer;
import me.welretor.TestBackend;
import me.welretor.api.services.ResponseException;
import me.welretor.model.MeetingListResponse;

@RunWith(RobolectricTestRunner.class)
public class MeetingListHandlerTest {

    private BackendServer server;
    /**
     * One entry per onResult call, so its size counts deliveries as well as holding the lists.
     */
    private final List<List<MeetingListResponse>> results = new ArrayList<>();
    private final List<VolleyError> errors = new ArrayList<>();

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    private MeetingListHandler fetch() throws Exception {
        MeetingListHandler handler = new MeetingListHandler(null);
        handler.addCallback(new MeetingListHandler.MeetingListCallback() {
            @Override
            public void onResult(List<MeetingListResponse> meetingListResponse) {
                results.add(meetingListResponse);
            }

            @Override
            public void onError(VolleyError error) {
                errors.add(error);
            }
        });
        handler.getAllMeetings();
        TestBackend.waitUntil(() -> results.size() + errors.size() > 0);
        // The extra 100 ms gives a repeated delivery time to arrive, which would break the
        // exactly-once assertions.
        Thread.sleep(100);
        return handler;
    }

    @Test
    public void callbacksReceiveTheSignedInUsersMeetings() throws Exception {
        server = TestBackend.start();
        TestBackend.signIn("101", "Ada", "token-ada");

        MeetingListHandler handler = fetch();

        assertEquals(1, results.size());
        List<String> ids = new ArrayList<>();
        for (MeetingListResponse meeting : results.get(0)) {
            ids.add(meeting.getMeetingID());
        }
        assertEquals(List.of("m1", "m2", "m3", "m4", "m5"), ids);
        MeetingListResponse first = results.get(0).get(0);
        assertEquals("Grace", first.getRequesterFirstName());
        assertEquals("Ada", first.getMembers().get(0).getFirstName());
        assertEquals(101, first.getMembers().get(0).getMemberID());
        assertEquals(1804665600000L, first.getTime().getStartTime().getTime());
        // Identity, not equality: the handler keeps the very list that it passed to the callback.
        assertTrue(handler.getMeetingListResponse() == results.get(0));
    }

    @Test
    public void serverErrorReachesOnErrorOnce() throws Exception {
        server = TestBackend.start();
        // The backend does not know this token and answers NOT_SIGNED_IN, which reaches onError as
        // a ResponseException.
        TestBackend.signIn("999", "Nobody", "unknown-token");

        MeetingListHandler handler = fetch();

        assertEquals(0, results.size());
        assertEquals(1, errors.size());
        assertEquals(BackendServer.NOT_SIGNED_IN, ((ResponseException) errors.get(0)).getErrorCode());
        // After an error the handler stores no list.
        assertNull(handler.getMeetingListResponse());
    }

    @Test
    public void noServerReachesOnErrorOnce() throws Exception {
        TestBackend.signIn("101", "Ada", "token-ada");

        fetch();

        assertEquals(0, results.size());
        assertEquals(1, errors.size());
        // With no server listening, Volley reports a NoConnectionError, and it is delivered once.
        assertTrue(errors.get(0) instanceof NoConnectionError);
    }
}
