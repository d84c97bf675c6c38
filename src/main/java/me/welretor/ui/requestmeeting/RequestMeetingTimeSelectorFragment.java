/*
 * Offers the three durations the meeting handler defines as choices, each labelled through the
 * time_meeting string.
 */
package me.welretor.ui.requestmeeting;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import me.welretor.R;
import me.welretor.model.User;

/**
 * Picks the meeting's duration: 15, 30 or 60 minutes.
 */
public class RequestMeetingTimeSelectorFragment extends RequestMeetingChoiceFragment {

    public static RequestMeetingTimeSelectorFragment createInstance(User user) {
        return new RequestMeetingTimeSelectorFragment();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        setFlockActionBarTitle(R.string.duration);
        List<Integer> durations = Arrays.asList(MeetingRequestHandler.FIFTEEN_MINUTES, MeetingRequestHandler.THIRTY_MINUTES,
                MeetingRequestHandler.SIXTY_MINUTES);
        List<String> labels = new ArrayList<>();
        // A 60-minute duration is labelled as 1 with the hour word, any other with its minutes and
        // the minute word, e.g. 30 gives (30, minute).
        for (int minutes : durations) {
            labels.add(getString(R.string.time_meeting, minutes == 60 ? 1 : minutes, getString(minutes == 60 ? R.string.hour : R.string.minute)));
        }
        // The labels are built in the order of durations, so the label at index i stands for
        // duration i.
        showChoices(labels, durations, 0);
    }
}
