/*
 * Keeps a Meeting request under construction, with the requestor set at creation, and fetches the
 * user's meeting list from ServerApi. The last successful result is cached and pushed to every
 * registered MeetingListCallback. Failures are pushed too, but they leave the cache null.
 * Callbacks may remove themselves while they are being notified.
 */
package me.welretor.ui.meetings;

import com.android.volley.VolleyError;

import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import me.welretor.api.ServerApi;
import me.welretor.api.impl.base.ApiResponse;
import me.welretor.api.network.NetworkRequestCallBack;
import me.welretor.api.services.ResponseException;
import me.welretor.model.Meeting;
import me.welretor.model.MeetingListResponse;
import me.welretor.model.User;
import me.welretor.util.DDLog;

/**
 * Holds the meeting request being built and fetches the meeting list
 * for the registered callbacks.
 */

public class MeetingListHandler {

    public interface MeetingListCallback {
        void onResult(List<MeetingListResponse> meetingListResponse);

        void onError(VolleyError error);
    }

    private Meeting meetingRequest = new Meeting();
    private List<MeetingListResponse> meetingListResponse;
    /**
     * Copy-on-write, so the loops in sendCallbackResult and sendCallbackError iterate a snapshot.
     * A callback that removes itself inside onResult, as MeetingListFragment's does, causes no
     * ConcurrentModificationException.
     */
    private List<MeetingListCallback> callbacks = new CopyOnWriteArrayList<>();

    public MeetingListHandler(User meetingRequestor){
        meetingRequest.setMeetingRequestor(meetingRequestor);
    }

    public void addCallback(MeetingListCallback callback) {
        callbacks.add(callback);
    }

    public void removeCallback(MeetingListCallback callback) {
        callbacks.remove(callback);
    }

    public void clearCallback() {
        callbacks.clear();
    }

    /**
     * Returns the live instance, so changes made through the setters below show up in it.
     */
    public Meeting getMeetingRequest() {
        return meetingRequest;
    }
    // One api call to getMeetings
    public void getAllMeetings(){
        // Clearing first makes getMeetingListResponse return null while the request is in flight,
        // so a screen that opens meanwhile waits on a callback instead of showing the old list.
        meetingListResponse = null;
        ServerApi.getAllMeetings(new NetworkRequestCallBack<MeetingListResponse>() {
            @Override
            protected void handleResponse(ApiResponse<MeetingListResponse> response) {
                DDLog.d("handleResponse");
                // The response value is cast to a list without a check, and callbacks receive the
                // same list object that is cached here.
                meetingListResponse = (List) response.getValue();
                sendCallbackResult(meetingListResponse);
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
                sendCallbackError(error);
            }
        });

    }

    public void setMeetingLocation(String location){
        meetingRequest.setLocation(location);
    }

    /**
     * Null before the first fetch, while a fetch runs, and after a failed one.
     */
    public List<MeetingListResponse> getMeetingListResponse() {
        return meetingListResponse;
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

    //notify the subscribers about the result.
    private void sendCallbackResult(List<MeetingListResponse> meetingListResponse) {
        for (MeetingListCallback callback : callbacks) {
            callback.onResult(meetingListResponse);
        }
    }

    private void sendCallbackError(VolleyError error) {
        for (MeetingListCallback callback : callbacks) {
            callback.onError(error);
        }
    }
}
