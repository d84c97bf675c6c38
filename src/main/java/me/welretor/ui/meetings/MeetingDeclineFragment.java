/*
 * Shows a screen for declining one meeting, sends the decline to the server, and then switches to
 * a declined state or to an error fragment. createInstance stores the meeting under REQUEST.
 * onViewCreated reads it back, binds the views, formats the meeting time in the event's time zone,
 * and wires the button to declineMeeting. The two flags, set by declineMeeting and its callback,
 * decide whether home and back simply pop this fragment or hand control to MeetingActivity. On
 * success or cancellation the updated meeting is posted as a RequestMeetingEvent on the default
 * EventBus.
 */
package me.welretor.ui.meetings;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.android.volley.VolleyError;

import de.greenrobot.event.EventBus;

import me.welretor.WelreTorApplication;
import me.welretor.R;
import me.welretor.api.ServerApi;
import me.welretor.api.impl.base.ApiResponse;
import me.welretor.api.network.NetworkRequestCallBack;
import me.welretor.api.services.ResponseException;
import me.welretor.events.RequestMeetingEvent;
import me.welretor.model.Admin;
import me.welretor.model.Meeting;
import me.welretor.ui.BaseFragment;
import me.welretor.ui.BaseNavigationDrawerFragmentActivity;
import me.welretor.ui.requestmeeting.RequestErrorFragment;
import me.welretor.util.CloudConfigFileManager;
import me.welretor.util.DDLog;
import me.welretor.util.DateUtils;

public class MeetingDeclineFragment extends BaseFragment  {

    /**
     * Argument key shared by createInstance, which writes it, and onViewCreated, which reads it.
     */
    public static final String REQUEST = "REQUEST";

    private Meeting mRequest;



    @InjectView(R.id.description)
    TextView mDescription;
    @InjectView(R.id.decline_meeting_button)
    View mDeclineMeetingButton;
    @InjectView(R.id.meeting_button_title)
    TextView mMeetingButtonTitle;
    @InjectView(R.id.meeting_time)
    TextView mMeetingtime;
    @InjectView(R.id.decline_title)
    TextView mDeclineTitle;
    @InjectView(R.id.decline_subtitle)
    TextView mDeclineSubtitle;
    @InjectView(R.id.decline_reason)
    View mDeclineReason;
    /**
     * Set when the decline call starts and never cleared in this class, so after any attempt, even
     * a failed one, home and back go through onFragmentReturn instead of popping the back stack.
     */
    private boolean mMeetingDeclineRequestInProgress;
    /**
     * Set only by a successful response; onCreateOptionsMenu reads it to show the done item, which
     * is why the success path invalidates the options menu.
     */
    private boolean mMeetingDeclined;

    /**
     * A null meeting is stored as null, and onViewCreated then shows the missing-meeting toast and
     * finishes the activity.
     */
    public static MeetingDeclineFragment createInstance(Meeting request) {
        Bundle args = new Bundle();
        args.putSerializable(REQUEST, request);
        MeetingDeclineFragment meetingDeclineFragment = new MeetingDeclineFragment();
        meetingDeclineFragment.setArguments(args);
        return meetingDeclineFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setFlockActionBarTitle(R.string.decline_meeting);
        setHasOptionsMenu(true);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case android.R.id.home:
                // The fragment pops only when no request was ever started and the title does not
                // read as declined. A missing action bar counts as not declined. Otherwise
                // MeetingActivity decides where to go.
                if (!mMeetingDeclineRequestInProgress && (getFlockActionBar()==null || !getFlockActionBar().getTitle().equals(getString(R.string.declined_meeting_status)))) {
                    getActivity().getSupportFragmentManager().popBackStack();
                } else {
                    ((MeetingActivity)getActivity()).onFragmentReturn();
                }
                result = true;
                break;
            case R.id.done:
                ((MeetingActivity)getActivity()).onFragmentReturn();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Clearing first drops items added by the host or by an earlier inflation, so before a
        // decline succeeds the menu stays empty.
        menu.clear();
        if (mMeetingDeclined) {
            inflater.inflate(R.menu.done_menu, menu);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.meeting_decline, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {

        setFlockActionBarTitle(R.string.decline_meeting);

        Bundle args = getArguments();

        // The event config is read before the meeting is checked, so its time zone is ready for
        // the date formatting below.
        Admin eventConfig = CloudConfigFileManager.getEventConfig(WelreTorApplication.getInstance());

        String eventTimezone = eventConfig.getTimeZone();

        mRequest  = (Meeting) args.getSerializable(REQUEST);

        if (mRequest == null) {
            Toast.makeText(getContext(), getString(R.string.meeting_missing_error), Toast.LENGTH_SHORT).show();
            // This branch skips ButterKnife.inject, so the view fields stay unbound and no click
            // listener is set.
            getActivity().finish();
        } else {
            ButterKnife.inject(this, view);

            // The time line is filled only when an end time exists. short_date_format then gets
            // three pieces, all in the event zone: the month and day from getDay, the start time
            // and the end time. With no end time, the layout's own text stays.
            if (mRequest.getEndTime() != null) {
                String meetingtime = view.getContext().getString(R.string.short_date_format,
                        DateUtils.getDateString(DateUtils.DATE_FORMAT.SHORT_DATE_MONTH_DAY_FORMAT, mRequest.getDay(), eventTimezone),
                        DateUtils.getDateString(DateUtils.DATE_FORMAT.TIME_FORMAT, mRequest.getTime(), eventTimezone),
                        DateUtils.getDateString(DateUtils.DATE_FORMAT.TIME_FORMAT, mRequest.getEndTime(), eventTimezone));

                mMeetingtime.setText(meetingtime);
            }

            mDeclineMeetingButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    declineMeeting();
                }
            });
        }
    }


    @Override
    public void onResume() {
        super.onResume();

        ((BaseNavigationDrawerFragmentActivity) getActivity()).disableSideNavIndicator();
    }

    private void declineMeeting() {

        // The title, button label, grey tint and disabled state are all set before the network
        // call, so a second tap cannot send another decline while one is pending.
        setFlockActionBarTitle(R.string.declining_meeting);
        mMeetingButtonTitle.setText(R.string.declining_meeting);
        mDeclineMeetingButton.getBackground().setColorFilter(getContext().getResources().getColor(R.color.grey_color), PorterDuff.Mode.SRC_ATOP);
        mDeclineMeetingButton.setEnabled(false);
        mMeetingDeclineRequestInProgress = true;
        ServerApi.acceptOrDeclineMeeting(mRequest.getMeetingID(), false, new NetworkRequestCallBack<Boolean>() {
            @Override
            protected void handleResponse(ApiResponse<Boolean> response) {
                DDLog.e("Response " + response);

                if (response.isSuccess()) {
                    mMeetingDeclined = true;
                    // Views are touched only while the fragment is attached and visible. The flag
                    // above and the event below are set regardless, so other screens still learn
                    // of the decline after the user leaves.
                    if (getActivity() != null && !getActivity().isFinishing() && isAdded() && isVisible()) {
                                setFlockActionBarTitle(R.string.declined_meeting_status);
                        getActivity().supportInvalidateOptionsMenu();
                        mDeclineMeetingButton.setVisibility(View.GONE);
                        mDeclineReason.setVisibility(View.GONE);
                        mDeclineTitle.setText(R.string.meeting_declined_title);
                        mDeclineSubtitle.setText(R.string.meeting_declined_subtitle);
                    }
                    if (mRequest != null) {
                        // The adapter's DECLINED constant marks the meeting so that event bus
                        // subscribers can refresh it in their lists.
                        mRequest.setInviteStatusID(ScheduledMeetingsAdapter.DECLINED);
                        EventBus.getDefault().post(new RequestMeetingEvent<>(mRequest, 8));
                    }
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                DDLog.e("onErrorResponse " + error);
                // The base callback's handling runs before this screen routes to its own error
                // fragment.
                super.onErrorResponse(error);
                // The user may have left the screen meanwhile; the error screen needs it attached.
                if (!isAdded()) {
                    return;
                }
                nextFragment(RequestErrorFragment.createInstance(getString(R.string.trouble_syncing_title), getString(R.string.trouble_syncing_message), mRequest, RequestErrorFragment.SYNC_ERROR_TYPE), true);
            }

            @Override
            protected void handleServerError(ResponseException exception) {
                DDLog.e("handleServerError " + exception);
                // 10005: the meeting was canceled before it could be declined
                if(exception!=null && exception.getErrorCode()==10005) {
                    setFlockActionBarTitle(R.string.meeting_canceled_title);
                    if (mRequest != null) {
                        // The status and event are updated before attachment is checked, so
                        // listeners hear of the cancellation even if this screen is gone. The
                        // event is posted even when mRequest is null.
                        mRequest.setInviteStatusID(3);
                    }
                    EventBus.getDefault().post(new RequestMeetingEvent<>(mRequest, 7));
                    if (isAdded()) {
                        nextFragment(RequestErrorFragment.createInstance(getString(R.string.meeting_canceled_title), getString(R.string.error_meeting_canceled_message), mRequest, RequestErrorFragment.MEETING_ALREADY_CANCELED_ERROR_TYPE), true);
                    }
                } else if (isAdded()) {
                    nextFragment(RequestErrorFragment.createInstance(getString(R.string.trouble_syncing_title), getString(R.string.trouble_syncing_message), mRequest, RequestErrorFragment.SYNC_ERROR_TYPE), true);
                }
            }
        });
    }

    /**
     * Same choice as the home button, but it tests mMeetingDeclined directly rather than comparing
     * the action bar title.
     */
    protected void onBackPressed() {
        if (!mMeetingDeclineRequestInProgress && !mMeetingDeclined) {
            getActivity().getSupportFragmentManager().popBackStack();
        } else {
            ((MeetingActivity)getActivity()).onFragmentReturn();
        }
    }
}
