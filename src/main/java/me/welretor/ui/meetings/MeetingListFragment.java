/*
 * Shows the current user's scheduled meetings in one RecyclerView and reacts to meeting events
 * posted on the default EventBus. The meeting list comes from the MeetingListHandler held by the
 * hosting MeetingActivity. A cached non-empty list is shown at once; otherwise a one-shot callback
 * waits for the handler's next fetch. The list is filtered and sorted by start date before
 * ScheduledMeetingsAdapter gets it, and the empty view replaces the list when nothing is left. A
 * fetch error becomes an event that this fragment itself receives and answers with an error
 * screen.
 */
package me.welretor.ui.meetings;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.android.volley.VolleyError;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import me.welretor.R;
import me.welretor.events.RequestMeetingEvent;
import me.welretor.model.Meeting;
import me.welretor.model.MeetingListResponse;
import me.welretor.ui.BaseFragment;
import me.welretor.ui.requestmeeting.RequestErrorFragment;
import me.welretor.ui.util.DividerItemDecoration;

/**
 * The Main Meeting Fragment (Landing)
 */
public class MeetingListFragment extends BaseFragment {

    private PendingInviteAdapter adapter;
    private ScheduledMeetingsAdapter scheduledMeetingsAdapter;
    private TextView mEmptyView;
    private ProgressBar mLoadingView;

    /**
     * Shared with the hosting activity and taken from it in onViewCreated, so it stays null until
     * the view exists.
     */
    private MeetingListHandler meetingListHandler;

    @InjectView(R.id.pendingInvites) RecyclerView pendingInvites;
    @InjectView(R.id.scheduledMeetings) RecyclerView scheduledMeetingsList;

    public static MeetingListFragment createInstance(){
        MeetingListFragment fragment = new MeetingListFragment();
        return fragment;
    }


    /**
     * EventBus calls this for each RequestMeetingEvent posted while the fragment is registered,
     * from onCreate until onDestroy. Events 5, 8 and 7 rewrite the invite status of the matching
     * row's first member and redraw; the list is not fetched again.
     */
    public void onEvent(RequestMeetingEvent<Meeting> meetingEvent){
        switch(meetingEvent.getEventType()){
            case 5:
                //mark the meeting as accepted
                scheduledMeetingsAdapter.updateMeetingInviteStatus(meetingEvent.getData().getMeetingID(), ScheduledMeetingsAdapter.ACCEPTED);
                break;
            case 8:
                //mark the meeting as declined
                scheduledMeetingsAdapter.updateMeetingInviteStatus(meetingEvent.getData().getMeetingID(), ScheduledMeetingsAdapter.DECLINED);
                break;
            case 7:
                // Sets status 3, which setupListAdapter filters out, so the row stays visible
                // until the list is built again.
                scheduledMeetingsAdapter.updateMeetingInviteStatus(meetingEvent.getData().getMeetingID(), 3);
                break;
            case 6:
                //remove the meeting from the pending invites, when they are shown
                if (adapter != null) {
                    adapter.removeMeeting(meetingEvent.getData());
                }
                ((MeetingActivity)getActivity()).onFragmentReturn();
                break;
            case 9:
                //go to the meetings details page
                nextFragment(MeetingDetailsFragment.createInstance(meetingEvent.getData(), true), true);
                break;
            case 10:
                //the meetings could not be synced, show an error screen
                RequestErrorFragment errorFragment = RequestErrorFragment.createInstance(getString(R.string.trouble_syncing_title),getString(R.string.trouble_syncing_message),RequestErrorFragment.MEETING_LIST_SYNC_ERROR_TYPE);
                nextFragment(errorFragment, true);
            default:
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // The guard is needed because EventBus throws when an already registered subscriber
        // registers again.
        if(!EventBus.getDefault().isRegistered(this)){
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onDestroy() {
        if(EventBus.getDefault().isRegistered(this)){
            EventBus.getDefault().unregister(this);
        }
        if (meetingListHandler != null) {
            // Clears every callback on the shared handler, not only the one this fragment added,
            // so a pending one-shot callback cannot reach the destroyed views.
            meetingListHandler.clearCallback();
        }
        super.onDestroy();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.meetings_main, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        setFlockActionBarTitle(R.string.meetings_title);
        // Injection must run before scheduledMeetingsList is used below, because ButterKnife fills
        // that field from the @InjectView id.
        ButterKnife.inject(this, view);

        mLoadingView = (ProgressBar) view.findViewById(R.id.base_list_progress);
        // The progress bar stays visible until makeListVisible runs; if the activity has no
        // handler, nothing hides it.
        mLoadingView.setVisibility(View.VISIBLE);
        mEmptyView = (TextView) view.findViewById(R.id.empty_view);

        scheduledMeetingsList.setLayoutManager(new LinearLayoutManager(
                scheduledMeetingsList.getContext(), LinearLayoutManager.VERTICAL, false));

        DividerItemDecoration decoration = new DividerItemDecoration(
                scheduledMeetingsList.getContext().getResources().getDrawable(R.drawable.grey_horizontal_line), false, false);
        scheduledMeetingsList.addItemDecoration(decoration);
        scheduledMeetingsAdapter = new ScheduledMeetingsAdapter();
        scheduledMeetingsList.setAdapter(scheduledMeetingsAdapter);

        meetingListHandler = ((MeetingActivity) getActivity()).getMeetingListHandler();

        if (meetingListHandler != null) {
            List<MeetingListResponse> meetingListResponse = meetingListHandler.getMeetingListResponse();
            // A null or empty cache is treated as not fetched yet. getAllMeetings sets the cache
            // to null while a request runs, so the callback path waits for that result; an empty
            // server result also takes this path.
            if (meetingListResponse != null && !meetingListResponse.isEmpty()) {
                makeListVisible();
                setupListAdapter(meetingListResponse);
                checkEmpty(meetingListResponse);
            } else {
                setupAdapterDataFromCallBack();
            }
        }
    }

    /**
     * Registers a listener for the handler's next result or error. Each branch removes the
     * listener, so later fetches do not reach this fragment.
     */
    private void setupAdapterDataFromCallBack() {
        meetingListHandler.addCallback(new MeetingListHandler.MeetingListCallback() {
            @Override
            public void onResult(List<MeetingListResponse> meetingListResponse) {
                makeListVisible();
                setupListAdapter(meetingListResponse);
                meetingListHandler.removeCallback(this);
                checkEmpty(meetingListResponse);
            }

            @Override
            public void onError(VolleyError error) {
                makeListVisible();
                meetingListHandler.removeCallback(this);
                // Posts event 10, which this fragment's onEvent receives and turns into the sync
                // error screen.
                EventBus.getDefault().post(new RequestMeetingEvent<>(null, 10));
            }
        });
    }

    /**
     * Shows the empty view when the response is null or empty, or when the adapter holds only its
     * header row. For example, 3 responses that are all filtered out give getItemCount 0 + 1 = 1,
     * which counts as empty. This method never hides the empty view again.
     */
    private void checkEmpty(List<MeetingListResponse> meetingListResponse) {

        if (meetingListResponse == null || meetingListResponse.isEmpty()) {
            mEmptyView.setVisibility(View.VISIBLE);
            scheduledMeetingsList.setVisibility(View.GONE);
        } else if(scheduledMeetingsAdapter != null && scheduledMeetingsAdapter.getItemCount() <= 1) {
            mEmptyView.setVisibility(View.VISIBLE);
            scheduledMeetingsList.setVisibility(View.GONE);
        }
    }

    private void makeListVisible() {
        mLoadingView.setVisibility(View.GONE);
        scheduledMeetingsList.setVisibility(View.VISIBLE);
    }

    /**
     * Keeps a meeting only if its first member's invite status is neither DECLINED (2) nor 3 and
     * the meeting's own status is not 1, then sorts by start date. Every response needs at least
     * one member, because get(0) on an empty members list throws.
     */
    private void setupListAdapter(List<MeetingListResponse> meetingListResponse) {
        List<MeetingListResponse> filteredMeetingList = new ArrayList<>();

        for (MeetingListResponse meeting : meetingListResponse) {
            if (!(meeting.getMembers().get(0).getInviteStatusID() == ScheduledMeetingsAdapter.DECLINED
                    || meeting.getMembers().get(0).getInviteStatusID() == 3
                    || meeting.getStatusID() == 1)) {
                filteredMeetingList.add(meeting);
            }
        }
        Collections.sort(filteredMeetingList, new MeetingListResponse.MeetingStartDateComparator());
        scheduledMeetingsAdapter.setAllMeetings(filteredMeetingList);
    }
}
