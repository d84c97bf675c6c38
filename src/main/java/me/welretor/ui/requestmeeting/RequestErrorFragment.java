/*
 * Shows an error screen in the meeting flows, hosted either by RequestMeetingActivity or by
 * MeetingActivity. The error type passed in the arguments picks the title, icon, button label,
 * options menu, analytics events and what the button does. Each navigation step checks which
 * activity hosts it, and ends that activity, pops its back stack or calls back into it. A
 * connectivity receiver is registered in onCreate and unregistered in onDestroy, and it shows a
 * no-connection banner while the device is offline. The retry actions check the network first and
 * only show that banner if it is down.
 */
package me.welretor.ui.requestmeeting;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.annotation.IntDef;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import de.greenrobot.event.EventBus;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import me.welretor.WelreTorApplication;
import me.welretor.R;
import me.welretor.analytics.MetricBuilder;
import me.welretor.model.Meeting;
import me.welretor.ui.BaseFragment;
import me.welretor.ui.channels.NetworkStateReceiver;
import me.welretor.ui.meetings.MeetingActivity;
import me.welretor.ui.util.UIUtils;

public class RequestErrorFragment extends BaseFragment implements NetworkStateReceiver.NetworkChangeEventListener {

    /**
     * Keys for the argument Bundle, written by createInstance and read in onViewCreated.
     */
    public static final String TITLE = "Title";
    public static final String MESSAGE = "message";
    public static final String ERROR_TYPE = "ErrorType";
    public static final String RETRY_MEETING_REQUEST = "retryMeetingRequest";
    /**
     * Error types. Every switch in this class branches on these four values.
     */
    public static final int CHOOSE_NEW_TIME_TYPE = 1;
    public static final int SYNC_ERROR_TYPE = 2;
    public static final int MEETING_LIST_SYNC_ERROR_TYPE = 3;
    public static final int MEETING_ALREADY_CANCELED_ERROR_TYPE = 4;

    /**
     * Created and registered in onCreate, unregistered in onDestroy.
     */
    private BroadcastReceiver mNetworkStateReceiver;
    /**
     * Null until onCreateView runs, which is why onReceive checks it.
     */
    private LinearLayout mNetworkBanner;
    @InjectView(R.id.messageTitle)
    TextView messageTitle;
    @InjectView(R.id.message)
    TextView message;
    @InjectView(R.id.icon)
    ImageView mIcon;
    @InjectView(R.id.try_again_option)
    TextView mTryAgain;

    @IntDef({CHOOSE_NEW_TIME_TYPE, SYNC_ERROR_TYPE, MEETING_LIST_SYNC_ERROR_TYPE,
            MEETING_ALREADY_CANCELED_ERROR_TYPE})
    @Retention(RetentionPolicy.SOURCE)
    public @interface ErrorType {
    }

    /**
     * Stays 0 until onViewCreated copies it from the arguments; a value outside the four types
     * also leaves it 0, and then no type-specific branch runs.
     */
    private int errorType;
    /**
     * Set only by the four-argument createInstance; otherwise it is null.
     */
    private Meeting mRetryMeetingRequest;

    /**
     * Makes a fragment with no retry meeting, for screens whose actions don't need one.
     */
    public static RequestErrorFragment createInstance(String title, String message, int errorType) {
        Bundle args = new Bundle();
        args.putString(TITLE, title);
        args.putString(MESSAGE, message);
        args.putInt(ERROR_TYPE, errorType);

        RequestErrorFragment fragment = new RequestErrorFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * putSerializable takes a Serializable, so Meeting must implement it to be passed here.
     */
    public static RequestErrorFragment createInstance(String title, String message, Meeting meetingRequest, int errorType) {
        Bundle args = new Bundle();
        args.putString(TITLE, title);
        args.putString(MESSAGE, message);
        args.putInt(ERROR_TYPE, errorType);
        args.putSerializable(RETRY_MEETING_REQUEST, meetingRequest);

        RequestErrorFragment fragment = new RequestErrorFragment();
        fragment.setArguments(args);
        return fragment;
    }


    public int getErrorType() {
        return errorType;
    }

    /**
     * Called by NetworkStateReceiver on connectivity changes; shows the banner while offline and
     * hides it once connected.
     */
    @Override
    public void onReceive(boolean isConnected) {
        if (mNetworkBanner != null) {
            if (!isConnected) {
                mNetworkBanner.setVisibility(View.VISIBLE);
            } else {
                mNetworkBanner.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so onCreateOptionsMenu and onOptionsItemSelected are called for this fragment.
        setHasOptionsMenu(true);
        mNetworkStateReceiver = new NetworkStateReceiver(this);
        // Registered on the activity for the system connectivity broadcast, so the matching
        // unregister in onDestroy must use the same activity.
        getActivity().registerReceiver(mNetworkStateReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears the items already in the menu, so at most the cancel item shows. The list-sync
        // and already-canceled screens get no cancel item at all.
        menu.clear();
        if (!(errorType == MEETING_LIST_SYNC_ERROR_TYPE || errorType == MEETING_ALREADY_CANCELED_ERROR_TYPE)) {
            inflater.inflate(R.menu.cancel_menu, menu);
        }

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.request_meeting_error, container, false);
        // Looked up by id here because ButterKnife injection happens later, in onViewCreated.
        mNetworkBanner = (LinearLayout) v.findViewById(R.id.no_connection_parent_layout);
        return v;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean returnValue;
        // Up button: most types log a metric and then use the shared navigation below. List-sync
        // errors consume the click and do nothing. Already-canceled errors return early: they end
        // RequestMeetingActivity or call MeetingActivity's onFragmentReturn.
        switch (item.getItemId()) {
            case android.R.id.home:
                switch (errorType) {
                    case CHOOSE_NEW_TIME_TYPE:
                        trackMetrics("meetingBackButton", "meetingTimeSlotGone");
                        break;
                    case SYNC_ERROR_TYPE:
                        trackMetrics("meetingBackButton", "meetingSyncError");
                        break;
                    case MEETING_LIST_SYNC_ERROR_TYPE:
                        return true;
                    case MEETING_ALREADY_CANCELED_ERROR_TYPE:
                        if (getActivity() instanceof RequestMeetingActivity) {
                            getActivity().finish();
                        } else if (getActivity() instanceof MeetingActivity) {
                            ((MeetingActivity) getActivity()).onFragmentReturn();
                        }
                        return true;

                }

                // Shared back navigation: RequestMeetingActivity pops its back stack or shows its
                // main screen again, and MeetingActivity performs a normal back press.
                if (getActivity() instanceof RequestMeetingActivity) {
                    ((RequestMeetingActivity) getActivity()).onFragmentReturn();
                } else if (getActivity() instanceof MeetingActivity) {
                    getActivity().onBackPressed();
                }
                returnValue = true;
                break;
            // Cancel item: logs a metric for the time-slot and sync types, then navigates the same
            // way as the up button.
            case R.id.cancel:
                switch (errorType) {
                    case CHOOSE_NEW_TIME_TYPE:
                        trackMetrics("meetingDoneButton", "meetingTimeSlotGone");
                        break;
                    case SYNC_ERROR_TYPE:
                        trackMetrics("meetingDoneButton", "meetingSyncError");
                        break;
                }
                if (getActivity() instanceof RequestMeetingActivity) {
                    ((RequestMeetingActivity) getActivity()).onFragmentReturn();
                } else if (getActivity() instanceof MeetingActivity) {
                    getActivity().onBackPressed();
                }
                returnValue = true;
                break;
            default:
                returnValue = super.onOptionsItemSelected(item);
                break;
        }

        return returnValue;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Metrics are sent only while attached, because the branches below need getActivity.
        if (isAdded()) {
            switch (errorType) {
                case CHOOSE_NEW_TIME_TYPE:
                    if (getActivity() instanceof RequestMeetingActivity) {
                        ((RequestMeetingActivity) getActivity()).trackViewMetrics("meetingTimeSlotGone");
                    } else if (getActivity() instanceof MeetingActivity) {
                        ((MeetingActivity) getActivity()).trackViewMetrics("meetingTimeSlotGone");
                    }
                    break;
                case SYNC_ERROR_TYPE:
                    if (getActivity() instanceof RequestMeetingActivity) {
                        ((RequestMeetingActivity) getActivity()).trackViewMetrics("meetingSyncError");
                    } else if (getActivity() instanceof MeetingActivity) {
                        ((MeetingActivity) getActivity()).trackViewMetrics("meetingSyncError");
                    }
                    break;
                // This event reads the meeting id from the retry meeting, so it expects the
                // four-argument createInstance.
                case MEETING_ALREADY_CANCELED_ERROR_TYPE:
                    trackMetricsViewOnAlreadyCanceledError();
                    break;
            }
        }
    }

    @Override
    public void onDestroy() {
        // Unregisters only if registered, so EventBus is never asked to remove an object it
        // doesn't hold.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        if (mNetworkStateReceiver != null) {
            // Runs before super.onDestroy, using the same activity the receiver was registered on
            // in onCreate.
            getActivity().unregisterReceiver(mNetworkStateReceiver);
        }
        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // Must run first; the injected views used below are null until it does.
        ButterKnife.inject(this, view);
        Bundle args = getArguments();
        // Null when the fragment came from the three-argument createInstance.
        mRetryMeetingRequest = (Meeting) getArguments().getSerializable(RETRY_MEETING_REQUEST);
        String title = args.getString(TITLE);
        String message = args.getString(MESSAGE);
        messageTitle.setText(title);
        this.message.setText(message);
        int screenType = args.getInt(ERROR_TYPE);
        // Sets errorType and the screen's title, icon and button label. The list-sync type reuses
        // the sync screen, and the already-canceled type shows the sync icon with an OK label.
        switch (screenType) {
            case CHOOSE_NEW_TIME_TYPE:
                errorType = CHOOSE_NEW_TIME_TYPE;
                setFlockActionBarTitle(R.string.time_slot_gone_title);
                mIcon.setImageResource(R.drawable.time_taken);
                mTryAgain.setText(R.string.new_time_button);
                break;
            case SYNC_ERROR_TYPE:
                errorType = SYNC_ERROR_TYPE;
                setFlockActionBarTitle(R.string.trouble_syncing_title);
                mIcon.setImageResource(R.drawable.trouble_synching);
                mTryAgain.setText(R.string.try_again);
                break;
            case MEETING_LIST_SYNC_ERROR_TYPE:
                errorType = MEETING_LIST_SYNC_ERROR_TYPE;
                setFlockActionBarTitle(R.string.trouble_syncing_title);
                mIcon.setImageResource(R.drawable.trouble_synching);
                mTryAgain.setText(R.string.try_again);
                break;
            case MEETING_ALREADY_CANCELED_ERROR_TYPE:
                errorType = MEETING_ALREADY_CANCELED_ERROR_TYPE;
                setFlockActionBarTitle(R.string.meeting_canceled_title);
                mIcon.setImageResource(R.drawable.trouble_synching);
                mTryAgain.setText(R.string.ok);
                break;
        }

        // The cast expects the button's background to be a GradientDrawable; the 2 is the stroke
        // width in pixels, drawn in the app's primary color.
        GradientDrawable strokeBorderDrawable = (GradientDrawable) mTryAgain.getBackground();
        int borderColor = UIUtils.getPrimaryColor(view.getContext());
        strokeBorderDrawable.setStroke(2, borderColor);
        mTryAgain.setTextColor(getResources().getColor(android.R.color.black));

        mTryAgain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (errorType) {
                    case CHOOSE_NEW_TIME_TYPE:
                        trackMetrics("meetingChooseNewTimeButton", "meetingTimeSlotGone");
                        // Pops two back stack entries, this error screen and the one under it, so
                        // the user goes back two screens to choose a new time.
                        getFragmentManager().popBackStack();
                        getFragmentManager().popBackStack();
                        break;
                    case SYNC_ERROR_TYPE:
                        trackMetrics("meetingTrySyncAgainButton", "meetingSyncError");
                        retrySendingMeetingRequest();
                        break;
                    case MEETING_LIST_SYNC_ERROR_TYPE:
                        trackMetrics("meetingTrySyncAgainButton", "meetingSyncError");
                        retryGetMeetingListRequest();
                        break;
                    case MEETING_ALREADY_CANCELED_ERROR_TYPE:
                        trackMetricsOkAction();
                        if (getActivity() instanceof RequestMeetingActivity) {
                            getActivity().finish();
                        } else if (getActivity() instanceof MeetingActivity) {
                            ((MeetingActivity) getActivity()).onFragmentReturn();
                        }

                        break;
                }

            }
        });
    }

    /**
     * Offline: shows the banner and stays on this screen. Online: pops this screen. If there is no
     * retry meeting, or it has no time, it stops there. Otherwise, if still attached inside
     * RequestMeetingActivity, it opens the confirmation screen for the same meeting with the flag
     * set to true.
     */
    private void retrySendingMeetingRequest() {
        if (!WelreTorApplication.getInstance().checkNetworkService()) {
            mNetworkBanner.setVisibility(View.VISIBLE);
        } else {
            mNetworkBanner.setVisibility(View.GONE);
            if (mRetryMeetingRequest == null || mRetryMeetingRequest.getTime() == null) {
                getFragmentManager().popBackStack();
            } else {
                getFragmentManager().popBackStack();
                if (isAdded() && getActivity() instanceof RequestMeetingActivity)
                    nextFragment(RequestMeetingConfirmationFragment.createInstance(mRetryMeetingRequest, true), true);
            }
        }
    }

    /**
     * Offline: shows the banner. Online: hides it and leaves the retry to MeetingActivity's
     * onMeetingListSyncErrorReturn, so this path expects MeetingActivity as the host.
     */
    private void retryGetMeetingListRequest() {
        if (!WelreTorApplication.getInstance().checkNetworkService()) {
            mNetworkBanner.setVisibility(View.VISIBLE);
        } else {
            mNetworkBanner.setVisibility(View.GONE);
            ((MeetingActivity) getActivity()).onMeetingListSyncErrorReturn();
        }
    }

    /**
     * Sends one "action" event tagged with the screen it came from, for example action
     * "meetingBackButton" with View "meetingSyncError".
     */
    private void trackMetrics(String action, String view) {
        MetricBuilder.create("action", action)
                .addMetadata("View", view)
                .track();
    }

    /**
     * The metric includes the meeting id, so it reads mRetryMeetingRequest and expects a retry
     * meeting to have been supplied.
     */
    private void trackMetricsOkAction() {
        MetricBuilder.create("action", "meetingPreviouslyCanceledOkButton")
                .addMetadata("View", "meetingPreviouslyCanceled")
                .addMetadata("MeetingId", mRetryMeetingRequest.getMeetingID())
                .track();
    }

    private void trackMetricsViewOnAlreadyCanceledError() {
        MetricBuilder.create("view", "meetingPreviouslyCanceled")
                .addMetadata("MeetingId", mRetryMeetingRequest.getMeetingID())
                .track();
    }
}
