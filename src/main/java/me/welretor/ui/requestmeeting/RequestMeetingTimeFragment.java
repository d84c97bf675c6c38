/*
 * Shows the start times free for the meeting being requested and turns each one into a Meeting to
 * pick. On view creation it registers with the activity's shared MeetingRequestHandler, then asks
 * for availability for the argument's user and the minutes already in the handler's meeting
 * request. The handler answers through onResult or onError. Each of these unregisters the fragment
 * before it checks whether the view can still be touched.
 */
package me.welretor.ui.requestmeeting;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import me.welretor.R;
import me.welretor.WelreTorApplication;
import me.welretor.model.Meeting;
import me.welretor.model.MeetingRequestResponse;
import me.welretor.model.User;
import me.welretor.ui.util.UIUtils;
import me.welretor.util.CloudConfigFileManager;
import me.welretor.util.DateUtils;

/**
 * Lists the free start times the server found for the requested duration; picking one posts a
 * Meeting with that day and time.
 */
public class RequestMeetingTimeFragment extends RequestMeetingChoiceFragment implements MeetingRequestHandler.MeetingAvailabilityCallback {

    /**
     * Shared with the other steps through RequestMeetingActivity and set in onViewCreated, so it
     * is null until the view exists.
     */
    private MeetingRequestHandler meetingRequestHandler;

    /**
     * The user goes in the arguments bundle so it survives the fragment being recreated;
     * onViewCreated reads it back under the same key, so User must stay Serializable.
     */
    public static RequestMeetingTimeFragment createInstance(User user) {
        Bundle args = new Bundle();
        args.putSerializable(RequestMeetingActivity.USER, user);
        RequestMeetingTimeFragment fragment = new RequestMeetingTimeFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        setFlockActionBarTitle(R.string.choose_time);
        // The cast ties this fragment to a RequestMeetingActivity host.
        meetingRequestHandler = ((RequestMeetingActivity) getActivity()).getMeetingRequestHandler();
        // The slots are asked for each time the list opens, so that one taken meanwhile is gone.
        meetingRequestHandler.addCallback(this);
        // Registering before the request means an answer that comes back fast still finds this
        // callback.
        meetingRequestHandler.getMeetingAvailability((User) getArguments().getSerializable(RequestMeetingActivity.USER),
                meetingRequestHandler.getMeetingRequest().getMinutes());
    }

    @Override
    public void onDestroyView() {
        // Unregisters so that an answer arriving after the view is gone no longer reaches this
        // fragment.
        meetingRequestHandler.removeCallback(this);
        super.onDestroyView();
    }

    @Override
    public void onResult(MeetingRequestResponse result) {
        // One answer is expected per request, so the callback is dropped at once, even when the
        // fragment can no longer show the answer.
        meetingRequestHandler.removeCallback(this);
        if (!UIUtils.isFragmentInValidState(this)) {
            return;
        }
        // Slots are formatted in the event's configured zone, so the times read as local to the
        // event; a blank zone falls back to the device's zone.
        String timeZone = CloudConfigFileManager.getEventConfig(WelreTorApplication.getInstance()).getTimeZone();
        List<String> labels = new ArrayList<>();
        List<Meeting> meetings = new ArrayList<>();
        // Labels and meetings are filled in step, so index i of one matches index i of the other;
        // no slots gives two empty lists.
        for (Date slot : result.getAvailableSlots()) {
            labels.add(getString(R.string.slot_format,
                    DateUtils.getDateString(DateUtils.DATE_FORMAT.SHORT_DATE_MONTH_DAY_FORMAT, slot, timeZone),
                    DateUtils.getDateString(DateUtils.DATE_FORMAT.TIME_FORMAT, slot, timeZone)));
            Meeting meeting = new Meeting();
            meeting.setDay(slot);
            meeting.setTime(slot);
            meetings.add(meeting);
        }
        showChoices(labels, meetings, 2);
    }

    @Override
    public void onError(VolleyError error) {
        meetingRequestHandler.removeCallback(this);
        if (UIUtils.isFragmentInValidState(this)) {
            // Trying again reloads the times; a time picked before is not sent.
            meetingRequestHandler.setTime(null);
            showSyncError();
        }
    }
}
