/*
 * Collects the details of a meeting request (duration, booth staff member, location, reason) in a
 * RecyclerView list, then moves on to time selection, confirmation or an error screen. onCreate
 * registers the fragment on the default EventBus and a connectivity receiver, and takes the
 * MeetingRequestHandler that RequestMeetingActivity owns. onCreateView binds the list and the
 * offline banner, and onViewCreated reads the arguments and fills the adapter. Choices arrive as
 * RequestMeetingEvent rows on the bus and are written into the shared handler. The next menu item
 * is enabled only while both location and reason are non-empty.
 */
package me.welretor.ui.requestmeeting;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import de.greenrobot.event.EventBus;

import java.util.Calendar;

import me.welretor.WelreTorApplication;
import me.welretor.R;
import me.welretor.analytics.MetricBuilder;
import me.welretor.events.RequestMeetingEvent;
import me.welretor.model.Meeting;
import me.welretor.model.User;
import me.welretor.ui.BaseFragment;
import me.welretor.ui.channels.NetworkStateReceiver;
import me.welretor.ui.util.DividerItemDecoration;
import me.welretor.ui.util.UIUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * Implements NetworkChangeEventListener so that the NetworkStateReceiver created in onCreate
 * reports connectivity changes to onReceive.
 */
public class RequestMeetingMainFragment extends BaseFragment implements NetworkStateReceiver.NetworkChangeEventListener {

    /**
     * The profile user from the arguments; it is the fallback whose times are offered when no
     * booth staff member is selected.
     */
    private User user;
    private BroadcastReceiver mNetworkStateReceiver;
    private LinearLayout mNetworkBanner;
    private RequestMeetingMainAdapter adapter;
    private RequestMeetingActivity.CALLING_ACTIVITY callingActivity;
    /**
     * Shared with the activity, so every fragment in the flow reads and writes the same request.
     */
    private MeetingRequestHandler meetingRequestHandler;

    RecyclerView recyclerView;

    /**
     * The enum is stored by ordinal, and onViewCreated reads it back with -1 as the default, so
     * ordinal 0 is still a valid value.
     */
    public static RequestMeetingMainFragment createInstance(User user, RequestMeetingActivity.CALLING_ACTIVITY callingActivity) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("User", user);
        bundle.putInt("CALLING_ACTIVITY", callingActivity.ordinal());

        RequestMeetingMainFragment requestMeetingFragment = new RequestMeetingMainFragment();
        requestMeetingFragment.setArguments(bundle);

        return requestMeetingFragment;
    }

    public RequestMeetingMainAdapter getAdapter() {
        return this.adapter;
    }

    /**
     * Any String posted on the default bus lands here; invalidating the menu reruns
     * onPrepareOptionsMenu, which re-checks canProceed.
     */
    public void onEvent(String str) {
        getActivity().invalidateOptionsMenu();
    }

    /**
     * Event types: 0 sets the duration, 1 sets the booth staff member, 2 sets the chosen time, 3
     * opens the duration selector and 4 opens the staff picker; any other value is ignored.
     */
    public void onEvent(RequestMeetingEvent<RequestMeetingRow> event) {
        RequestMeetingRow meetingRow = event.getData();
        switch (event.getEventType()) {
            case 0:
                int minutes = (Integer) meetingRow.getData();
                // When minutes equals SIXTY_MINUTES, the text shows 1 with the hour string; any
                // other value, such as 30, is shown as it is with the minute string.
                adapter.setMeetingText(getString(R.string.time_meeting, minutes == MeetingRequestHandler.SIXTY_MINUTES ? 1 : minutes, minutes == MeetingRequestHandler.SIXTY_MINUTES ? getString(R.string.hour) : getString(R.string.minute)));

                // Availability is asked for the profile user with the new duration passed
                // directly, not with the value stored on the handler.
                meetingRequestHandler.getMeetingAvailability(user, minutes);
                meetingRequestHandler.setMinutes(minutes);

                ((RequestMeetingActivity) getActivity()).onFragmentReturn();
                break;
            case 1:
                User selected  = (User) meetingRow.getData();
                // A null selection means anyone available, so the requestee is cleared and generic
                // name and title texts are shown.
                if(selected == null){
                    adapter.setUserName(getString(R.string.anyone_available));
                    adapter.setTitle(getString(R.string.make_a_match));
                    meetingRequestHandler.setMeetingRequestee(null);
                }else{
                    adapter.setUserName(selected.getName());
                    adapter.setTitle(selected.getTitle());
                    meetingRequestHandler.setMeetingRequestee(selected);
                }
                ((RequestMeetingActivity) getActivity()).onFragmentReturn();
                break;
            case 2:
                // Time and day are stored before getMeetingRequest builds the request for the next
                // screen; trackMeetingTimeMetric needs both to be non-null.
                Meeting meetingRequest = (Meeting) meetingRow.getData();
                meetingRequestHandler.setTime(meetingRequest.getTime());
                meetingRequestHandler.setDay(meetingRequest.getDay());
                trackMeetingTimeMetric(meetingRequest);

                UIUtils.hideKeyboard(getActivity());
                // Offline, the error screen gets the built request so that the flow can be retried
                // from there.
                if (WelreTorApplication.getInstance().checkNetworkService()) {
                    nextFragment(RequestMeetingConfirmationFragment.createInstance(meetingRequestHandler.getMeetingRequest(),false),true);
                } else {
                    nextFragment(RequestErrorFragment.createInstance(getString(R.string.trouble_syncing_title), getString(R.string.trouble_syncing_message), meetingRequestHandler.getMeetingRequest(), RequestErrorFragment.SYNC_ERROR_TYPE), true);
                }
                break;
            case 3:
                trackMetrics("meetingDurationButton","meetingDetails");
                UIUtils.hideKeyboard(getActivity());
                // The requestee may be null here when anyone available was chosen.
                nextFragment(RequestMeetingTimeSelectorFragment.createInstance(meetingRequestHandler.getMeetingRequest().getMeetingRequestee()),true);
                break;
            case 4:
                nextFragment(RequestMeetingBoothStaffFragment.createInstance(meetingRequestHandler.getMeetingRequest().getMeetingRequestee()),true);
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // EventBus throws when the same subscriber is registered twice, so the check guards
        // against a second onCreate on this instance.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        // Registered here and unregistered in onDestroy, so the receiver lives exactly as long as
        // the fragment.
        mNetworkStateReceiver = new NetworkStateReceiver(this);
        getActivity().registerReceiver(mNetworkStateReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        // The cast ties this fragment to RequestMeetingActivity; any other host fails here.
        meetingRequestHandler = ((RequestMeetingActivity) getActivity()).getMeetingRequestHandler();
    }

    @Override
    public void onStart() {
        super.onStart();
        ((RequestMeetingActivity) getActivity()).trackViewMetrics("meetingDetails");
    }

    @Override
    public void onDestroy() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        if(mNetworkStateReceiver!=null)
            getActivity().unregisterReceiver(mNetworkStateReceiver);
        super.onDestroy();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.next);
        if (menuItem != null) {
            menuItem.setEnabled(canProceed());
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first keeps items from the host or earlier fragments from showing alongside
        // next.
        menu.clear();
        inflater.inflate(R.menu.next_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                trackMetrics("meetingBackButton","meetingDetails");
                // Back from this screen cancels the whole flow, not just this fragment.
                getActivity().setResult(Activity.RESULT_CANCELED);
                getActivity().finish();
                break;
            case R.id.next:
                if (canProceed()) {
                    UIUtils.hideKeyboard(getActivity());
                    trackMetrics("meetingNextButton","meetingDetails");
                    // Location and reason are copied from the adapter only at this point, so edits
                    // made later on other screens are not seen.
                    meetingRequestHandler.setMeetingLocation(adapter.getLocation());
                    meetingRequestHandler.setMeetingReason(adapter.getDescription());
                    // A time picked before is void now, so a retry from an error screen does not
                    // send it. The times offered are the chosen booth staff member's, if any.
                    meetingRequestHandler.setTime(null);
                    User requestee = meetingRequestHandler.getMeetingRequestee();
                    if (WelreTorApplication.getInstance().checkNetworkService()) {
                        // Falls back to the profile user when no staff member has been chosen.
                        nextFragment(RequestMeetingTimeFragment.createInstance(requestee != null ? requestee : user),true);
                    } else {
                        nextFragment(RequestErrorFragment.createInstance(getString(R.string.trouble_syncing_title), getString(R.string.trouble_syncing_message), meetingRequestHandler.getMeetingRequest(), RequestErrorFragment.SYNC_ERROR_TYPE), true);
                    }
                }
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Sets the banner from the current network state on every resume; the receiver reports
        // only broadcasts.
        checkConnection();
    }

    @Override
    public void onReceive(boolean isConnected) {
        // mNetworkBanner is null until onCreateView runs, and a broadcast can arrive earlier,
        // right after registration in onCreate.
        if (mNetworkBanner != null) {
            if (!isConnected) {
                mNetworkBanner.setVisibility(View.VISIBLE);
            } else {
                mNetworkBanner.setVisibility(View.GONE);
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.recycler_layout, container, false);
        recyclerView = (RecyclerView) layout.findViewById(R.id.recycler_view);
        mNetworkBanner = (LinearLayout) layout.findViewById(R.id.no_connection_parent_layout);
        return layout;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        setFlockActionBarTitle(R.string.details);
        Bundle bundle = getArguments();


        // Without a user, a toast is shown and the activity finishes, and the adapter is never
        // built.
        user = (User) bundle.getSerializable("User");
        if (user == null) {
            Toast.makeText(getContext(), getString(R.string.user_missing_error), Toast.LENGTH_SHORT).show();
            getActivity().finish();
        }else {

            int callingActivityInt = bundle.getInt("CALLING_ACTIVITY", -1);
            if (callingActivityInt == -1) {
                throw new IllegalArgumentException("Calling Activity not supplied");
            }

            // Maps the stored ordinal back to the enum value.
            callingActivity = RequestMeetingActivity.CALLING_ACTIVITY.getActivity(callingActivityInt);

            recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext()));

            // The adapter survives view recreation, such as returning from the back stack, so the
            // values already entered and prefilled are kept.
            if (adapter == null) {
                adapter = new RequestMeetingMainAdapter();
                // For an exhibitor profile, name and title are prefilled only when the user is not
                // an exhibitor; other enum values prefill nothing.
                switch (callingActivity) {
                    case EXHIBITOR_PROFILE:
                        adapter.setExhibitor(user.isExhibitor());
                        if (!user.isExhibitor()) {
                            adapter.setUserName(user.getName());
                            adapter.setTitle(user.getTitle());
                        }
                        break;
                    case USER_PROFILE:
                        adapter.setUserName(user.getName());
                        adapter.setTitle(user.getTitle());
                        break;
                }
                adapter.setUser(user);
            }
            // Each new RecyclerView from onCreateView gets its own divider, so decorations do not
            // pile up on one list.
            recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), null, false, true));
            recyclerView.setAdapter(adapter);
        }
    }

    /**
     * Example: if getTime holds 14:30 on any day and getDay holds the meeting day, the result is
     * the meeting day at 14:30:00; milliseconds keep whatever getDay's value held.
     */
    private void trackMeetingTimeMetric(Meeting request) {
        // Combine the meeting's day with the clock time of its start
        Calendar timeCal = Calendar.getInstance();
        timeCal.setTime(request.getTime());
        Calendar dateTimeCal = Calendar.getInstance();
        dateTimeCal.setTime(request.getDay());
        dateTimeCal.set(Calendar.HOUR_OF_DAY, timeCal.get(Calendar.HOUR_OF_DAY));
        dateTimeCal.set(Calendar.MINUTE, timeCal.get(Calendar.MINUTE));
        dateTimeCal.set(Calendar.SECOND, 0);

        MetricBuilder.create("action", "meetingTimeButton")
                .addMetadata("View", "meetingTimes")
                .addMetadata("DateTime", dateTimeCal.getTimeInMillis())
                .track();
    }

    /**
     * Sends one action metric tagged with the view it came from.
     */
    private void trackMetrics(String action,String view) {
        MetricBuilder.create("action", action)
                .addMetadata("View", view)
                .track();
    }

    private boolean canProceed() {
        // Null and empty strings block progress, but whitespace-only text passes, since isEmpty
        // does not trim.
        return !StringUtils.isEmpty(adapter.getLocation()) && !StringUtils.isEmpty(adapter.getDescription());
    }

    /**
     * This must run after onCreateView, because mNetworkBanner is dereferenced without a null check.
     */
    private void checkConnection() {
        // Runs from onResume, after the view exists, so the banner is already bound.
        if (!WelreTorApplication.getInstance().checkNetworkService()) {
            mNetworkBanner.setVisibility(View.VISIBLE);
        } else {
            mNetworkBanner.setVisibility(View.GONE);
        }
    }
}
