/*
 * Builds one meeting request and looks up a user's free time for it. The setters and getters all
 * write to or read from a single Meeting object, created with the handler and returned as that
 * same instance by getMeetingRequest. Each call to getMeetingAvailability clears the last stored
 * response and starts a server request. When the request succeeds or fails, the stored response is
 * updated and every registered callback is told, in the order the callbacks were added.
 */
package me.welretor.ui.requestmeeting;

import android.support.annotation.IntDef;

import com.android.volley.VolleyError;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import me.welretor.api.ServerApi;
import me.welretor.api.impl.base.ApiResponse;
import me.welretor.api.network.NetworkRequestCallBack;
import me.welretor.api.services.ResponseException;
import me.welretor.model.Meeting;
import me.welretor.model.MeetingRequestResponse;
import me.welretor.model.User;
import me.welretor.util.DDLog;

public class MeetingRequestHandler {

    public static final int FIFTEEN_MINUTES = 15;
    public static final int THIRTY_MINUTES = 30;
    public static final int SIXTY_MINUTES = 60;

    @IntDef({FIFTEEN_MINUTES, THIRTY_MINUTES, SIXTY_MINUTES})
    @Retention(RetentionPolicy.SOURCE)
    public @interface MeetingTime {
    }

    /**
     * Created with the handler and never replaced, so a caller changing the object from
     * getMeetingRequest changes this handler's request too.
     */
    private Meeting meetingRequest = new Meeting();
    /**
     * Null until the first response arrives, and reset to null each time a new availability
     * request starts.
     */
    private MeetingRequestResponse meetingRequestResponse;
    /**
     * Duration of the last availability lookup. It starts at 30 and only getMeetingAvailability
     * changes it; setMinutes does not.
     */
    private int currentDuration;
    /**
     * Copy-on-write, so the dispatch loops walk a snapshot: a callback that removes itself or adds
     * another inside onResult causes no ConcurrentModificationException. Adding the same callback
     * twice makes it run twice.
     */
    private List<MeetingAvailabilityCallback> callbacks = new CopyOnWriteArrayList<>();

    /**
     * The lookup duration and the meeting's minutes both start at THIRTY_MINUTES.
     */
    public MeetingRequestHandler(User requester, User requestee) {
        currentDuration = THIRTY_MINUTES;
        meetingRequest.setMeetingRequestor(requester);
        meetingRequest.setMeetingRequestee(requestee);
        meetingRequest.setMinutes(THIRTY_MINUTES);
    }

    public void addCallback(MeetingAvailabilityCallback callback) {
        callbacks.add(callback);
    }

    public void removeCallback(MeetingAvailabilityCallback callback) {
        callbacks.remove(callback);
    }

    public void clearCallback() {
        callbacks.clear();
    }

    /**
     * Updates only the meeting's minutes; currentDuration keeps the last looked-up value.
     */
    public void setMinutes(int time) {
        meetingRequest.setMinutes(time);
    }

    public int getCurrentDuration() {
        return currentDuration;
    }

    public Meeting getMeetingRequest() {
        return meetingRequest;
    }

    /**
     * Requests the user's availability for the given duration; the result is
     * delivered asynchronously to the registered callbacks.
     */
    public void getMeetingAvailability(User user, int time) {
        // Stored before the request is sent, and the old response is cleared, so
        // getMeetingRequestResponse returns null while this lookup is in progress.
        currentDuration = time;
        meetingRequestResponse = null;
        // The duration goes to the server as a decimal string, for example 30 becomes "30".
        ServerApi.getMeetingAvailability(user.getUserId(), String.valueOf(time), new NetworkRequestCallBack<MeetingRequestResponse>() {
            @Override
            protected void handleResponse(ApiResponse<MeetingRequestResponse> response) {
                DDLog.d("handleResponse");
                // Stored before dispatch, so a callback can read it through
                // getMeetingRequestResponse as well as from its argument.
                meetingRequestResponse = response.getValue();
                sendCallbackResult(meetingRequestResponse);
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                DDLog.d("onErrorResponse");
                super.onErrorResponse(error);
                sendCallbackError(error);
            }

            @Override
            protected void handleServerError(ResponseException error) {
                DDLog.d("handleServerError");
                super.handleServerError(error);
                // A ResponseException can be passed to sendCallbackError, so it is a VolleyError
                // subtype and callbacks receive it through onError.
                sendCallbackError(error);
            }
        });
    }

    public void setMeetingLocation(String location) {
        meetingRequest.setLocation(location);
    }

    public void setMeetingReason(String reason) {
        meetingRequest.setReason(reason);
    }

    public MeetingRequestResponse getMeetingRequestResponse() {
        return meetingRequestResponse;
    }

    public Date getDay() {
        return meetingRequest.getDay();
    }

    public void setDay(Date day) {
        meetingRequest.setDay(day);
    }

    public Date getTime() {
        return meetingRequest.getTime();
    }

    public void setTime(Date time) {
        meetingRequest.setTime(time);
    }

    public User getMeetingRequestee() {
        return meetingRequest.getMeetingRequestee();
    }

    public void setMeetingRequestee(User meetingRequestee) {
        meetingRequest.setMeetingRequestee(meetingRequestee);
    }

    public User getMeetingRequestor() {
        return meetingRequest.getMeetingRequestor();
    }

    public void setMeetingRequestor(User meetingRequestor) {
        meetingRequest.setMeetingRequestor(meetingRequestor);
    }

    private void sendCallbackResult(MeetingRequestResponse response) {
        for (MeetingAvailabilityCallback callback : callbacks) {
            callback.onResult(response);
        }

    }

    private void sendCallbackError(VolleyError error) {
        for (MeetingAvailabilityCallback callback : callbacks) {
            callback.onError(error);
        }
    }

    /**
     * Register with addCallback before calling getMeetingAvailability, because results go only to
     * callbacks listed when the response is handled.
     */
    public interface MeetingAvailabilityCallback {
        void onResult(MeetingRequestResponse result);

        void onError(VolleyError error);
    }
}
