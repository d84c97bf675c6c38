package me.welretor.ui.requestmeeting;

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

import java.util.Calendar;

import me.welretor.R;
import me.welretor.WelreTorApplication;
import me.welretor.api.ServerApi;
import me.welretor.api.impl.base.ApiResponse;
import me.welretor.api.network.NetworkRequestCallBack;
import me.welretor.api.services.ResponseException;
import me.welretor.model.Meeting;
import me.welretor.model.User;
import me.welretor.ui.BaseFragment;
import me.welretor.ui.util.UIUtils;
import me.welretor.util.CloudConfigFileManager;
import me.welretor.util.DateUtils;

/**
 * Sums up the meeting request and sends it. A retry sends it at once.
 */
public class RequestMeetingConfirmationFragment extends BaseFragment {

    public static final String REQUEST = "REQUEST";
    public static final String RETRY = "RETRY";
    /** The server's answer when the chosen time is no longer free. */
    public static final int TIME_SLOT_TAKEN = 10010;

    @InjectView(R.id.confirmation_summary)
    TextView mSummary;
    @InjectView(R.id.send_request_button)
    View mSendButton;
    private Meeting mRequest;
    private boolean mRequestSent;

    public static RequestMeetingConfirmationFragment createInstance(Meeting request, boolean retry) {
        Bundle args = new Bundle();
        args.putSerializable(REQUEST, request);
        args.putBoolean(RETRY, retry);
        RequestMeetingConfirmationFragment fragment = new RequestMeetingConfirmationFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.request_meeting_confirmation, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        setFlockActionBarTitle(R.string.confirm_request);
        ButterKnife.inject(this, view);
        mRequest = (Meeting) getArguments().getSerializable(REQUEST);

        String timeZone = CloudConfigFileManager.getEventConfig(WelreTorApplication.getInstance()).getTimeZone();
        Calendar end = Calendar.getInstance();
        end.setTime(mRequest.getTime());
        end.add(Calendar.MINUTE, mRequest.getMinutes());
        User requestee = mRequest.getMeetingRequestee();
        mSummary.setText(getString(R.string.request_summary,
                requestee == null ? getString(R.string.anyone_available) : requestee.getName(),
                getString(R.string.short_date_format,
                        DateUtils.getDateString(DateUtils.DATE_FORMAT.SHORT_DATE_MONTH_DAY_FORMAT, mRequest.getDay(), timeZone),
                        DateUtils.getDateString(DateUtils.DATE_FORMAT.TIME_FORMAT, mRequest.getTime(), timeZone),
                        DateUtils.getDateString(DateUtils.DATE_FORMAT.TIME_FORMAT, end.getTime(), timeZone))));

        mSendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendRequest();
            }
        });
        if (getArguments().getBoolean(RETRY)) {
            sendRequest();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            if (mRequestSent) {
                getActivity().finish();
            } else {
                ((RequestMeetingActivity) getActivity()).onFragmentReturn();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Without a requestee the server picks one of the staff of the exhibitor whose profile opened
     * the request.
     */
    private void sendRequest() {
        mSendButton.setEnabled(false);
        User profile = (User) getActivity().getIntent().getSerializableExtra(RequestMeetingActivity.USER);
        ServerApi.requestMeeting(mRequest, profile.getUserId(), new NetworkRequestCallBack<String>() {
            @Override
            protected void handleResponse(ApiResponse<String> response) {
                mRequestSent = true;
                mRequest.setMeetingID(response.getValue());
                if (UIUtils.isFragmentInValidState(RequestMeetingConfirmationFragment.this)) {
                    setFlockActionBarTitle(R.string.request_sent);
                    mSummary.setText(R.string.request_sent_message);
                    mSendButton.setVisibility(View.GONE);
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                super.onErrorResponse(error);
                nextFragment(RequestErrorFragment.createInstance(getString(R.string.trouble_syncing_title), getString(R.string.trouble_syncing_message), mRequest, RequestErrorFragment.SYNC_ERROR_TYPE), true);
            }

            @Override
            protected void handleServerError(ResponseException error) {
                super.handleServerError(error);
                if (error.getErrorCode() == TIME_SLOT_TAKEN) {
                    nextFragment(RequestErrorFragment.createInstance(getString(R.string.time_slot_gone_title), getString(R.string.time_slot_gone_message), mRequest, RequestErrorFragment.CHOOSE_NEW_TIME_TYPE), true);
                } else {
                    nextFragment(RequestErrorFragment.createInstance(getString(R.string.trouble_syncing_title), getString(R.string.trouble_syncing_message), mRequest, RequestErrorFragment.SYNC_ERROR_TYPE), true);
                }
            }
        });
    }
}
