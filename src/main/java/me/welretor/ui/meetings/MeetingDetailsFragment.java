package me.welretor.ui.meetings;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.android.volley.VolleyError;

import de.greenrobot.event.EventBus;

import me.welretor.R;
import me.welretor.StateManager;
import me.welretor.WelreTorApplication;
import me.welretor.api.ServerApi;
import me.welretor.api.impl.base.ApiResponse;
import me.welretor.api.network.NetworkRequestCallBack;
import me.welretor.api.services.ResponseException;
import me.welretor.events.RequestMeetingEvent;
import me.welretor.model.Meeting;
import me.welretor.model.User;
import me.welretor.ui.BaseFragment;
import me.welretor.ui.BaseNavigationDrawerFragmentActivity;
import me.welretor.ui.requestmeeting.RequestErrorFragment;
import me.welretor.ui.util.UIUtils;
import me.welretor.util.CloudConfigFileManager;
import me.welretor.util.DDLog;
import me.welretor.util.DateUtils;

/**
 * Shows one meeting; the invitee can accept or decline it, and either side can cancel it.
 */
public class MeetingDetailsFragment extends BaseFragment {

    public static final String MEETING = "MEETING";
    public static final String SHOW_ACTIONS = "SHOW_ACTIONS";

    @InjectView(R.id.meeting_person)
    TextView mPerson;
    @InjectView(R.id.meeting_time)
    TextView mMeetingTime;
    @InjectView(R.id.meeting_status)
    TextView mMeetingStatus;
    @InjectView(R.id.accept_button)
    View mAcceptButton;
    @InjectView(R.id.decline_button)
    View mDeclineButton;
    @InjectView(R.id.cancel_button)
    View mCancelButton;
    private Meeting mMeeting;

    public static MeetingDetailsFragment createInstance(Meeting meeting, boolean showActions) {
        Bundle args = new Bundle();
        args.putSerializable(MEETING, meeting);
        args.putBoolean(SHOW_ACTIONS, showActions);
        MeetingDetailsFragment fragment = new MeetingDetailsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The status of a member's invitation as the signed-in user reads it.
     */
    public static String getMeetingStatus(Context context, String memberId, int inviteStatusId) {
        switch (inviteStatusId) {
            case ScheduledMeetingsAdapter.PENDING:
                return context.getString(memberId.equals(StateManager.getUserId(context))
                        ? R.string.pending_your_response : R.string.pending_their_response);
            case ScheduledMeetingsAdapter.ACCEPTED:
                return context.getString(R.string.confirmed);
            case ScheduledMeetingsAdapter.DECLINED:
                return context.getString(R.string.declined_meeting_status);
            case 3:
                return context.getString(R.string.meeting_canceled_title);
            default:
                return "";
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.meeting_details, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        setFlockActionBarTitle(R.string.meeting_details);
        ButterKnife.inject(this, view);
        mMeeting = (Meeting) getArguments().getSerializable(MEETING);

        String timeZone = CloudConfigFileManager.getEventConfig(WelreTorApplication.getInstance()).getTimeZone();
        User requestor = mMeeting.getMeetingRequestor();
        User other = StateManager.getUserId(getContext()).equals(requestor.getUserId()) ? mMeeting.getMeetingRequestee() : requestor;
        mPerson.setText(other.getName());
        if (mMeeting.getEndTime() != null) {
            mMeetingTime.setText(getString(R.string.short_date_format,
                    DateUtils.getDateString(DateUtils.DATE_FORMAT.SHORT_DATE_MONTH_DAY_FORMAT, mMeeting.getDay(), timeZone),
                    DateUtils.getDateString(DateUtils.DATE_FORMAT.TIME_FORMAT, mMeeting.getTime(), timeZone),
                    DateUtils.getDateString(DateUtils.DATE_FORMAT.TIME_FORMAT, mMeeting.getEndTime(), timeZone)));
        }
        showStatus();

        mAcceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                acceptMeeting();
            }
        });
        mDeclineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nextFragment(MeetingDeclineFragment.createInstance(mMeeting), true);
            }
        });
        mCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nextFragment(MeetingCancelFragment.createInstance(mMeeting), true);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        ((BaseNavigationDrawerFragmentActivity) getActivity()).disableSideNavIndicator();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            ((MeetingActivity) getActivity()).onFragmentReturn();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Only the invitee answers a pending invitation; a pending or accepted meeting can be cancelled.
     */
    private void showStatus() {
        int status = mMeeting.getInviteStatusID();
        String requesteeId = mMeeting.getMeetingRequestee().getUserId();
        mMeetingStatus.setText(getMeetingStatus(getContext(), requesteeId, status));
        boolean showActions = getArguments().getBoolean(SHOW_ACTIONS);
        boolean invited = status == ScheduledMeetingsAdapter.PENDING && requesteeId.equals(StateManager.getUserId(getContext()));
        mAcceptButton.setVisibility(showActions && invited ? View.VISIBLE : View.GONE);
        mDeclineButton.setVisibility(showActions && invited ? View.VISIBLE : View.GONE);
        mCancelButton.setVisibility(showActions && (status == ScheduledMeetingsAdapter.PENDING
                || status == ScheduledMeetingsAdapter.ACCEPTED) ? View.VISIBLE : View.GONE);
    }

    private void acceptMeeting() {
        mAcceptButton.setEnabled(false);
        ServerApi.acceptOrDeclineMeeting(mMeeting.getMeetingID(), true, new NetworkRequestCallBack<Boolean>() {
            @Override
            protected void handleResponse(ApiResponse<Boolean> response) {
                mMeeting.setInviteStatusID(ScheduledMeetingsAdapter.ACCEPTED);
                EventBus.getDefault().post(new RequestMeetingEvent<>(mMeeting, 5));
                if (UIUtils.isFragmentInValidState(MeetingDetailsFragment.this)) {
                    showStatus();
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                super.onErrorResponse(error);
                nextFragment(RequestErrorFragment.createInstance(getString(R.string.trouble_syncing_title), getString(R.string.trouble_syncing_message), mMeeting, RequestErrorFragment.SYNC_ERROR_TYPE), true);
            }

            @Override
            protected void handleServerError(ResponseException exception) {
                DDLog.e("handleServerError " + exception);
                if (exception.getErrorCode() == 10005) {
                    mMeeting.setInviteStatusID(3);
                    EventBus.getDefault().post(new RequestMeetingEvent<>(mMeeting, 7));
                    nextFragment(RequestErrorFragment.createInstance(getString(R.string.meeting_canceled_title), getString(R.string.error_meeting_canceled_message), mMeeting, RequestErrorFragment.MEETING_ALREADY_CANCELED_ERROR_TYPE), true);
                } else {
                    nextFragment(RequestErrorFragment.createInstance(getString(R.string.trouble_syncing_title), getString(R.string.trouble_syncing_message), mMeeting, RequestErrorFragment.SYNC_ERROR_TYPE), true);
                }
            }
        });
    }
}
