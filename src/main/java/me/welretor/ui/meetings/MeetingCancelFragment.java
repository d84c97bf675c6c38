/*
 * Lets the user cancel one meeting. It shows the meeting's date and time range, enables the cancel
 * button only for a non-blank reason, then sends the cancel request with that reason to the
 * server. Success turns the screen into a canceled confirmation with a Done item. Network and
 * server errors open a RequestErrorFragment, with error code 10005 taken as already canceled. On
 * success and on 10005 the invite status is set to 3 and a RequestMeetingEvent is posted on the
 * default EventBus. The in-progress and canceled flags decide whether up and back pop one entry or
 * leave for the meeting list.
 */
package me.welretor.ui.meetings;

import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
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

import java.util.Calendar;

import me.welretor.WelreTorApplication;
import me.welretor.R;
import me.welretor.analytics.MetricBuilder;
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
import me.welretor.ui.requestmeeting.RequestMeetingActivity;
import me.welretor.ui.util.UIUtils;
import me.welretor.util.CloudConfigFileManager;
import me.welretor.util.DDLog;
import me.welretor.util.DateUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * Handles the UI for cancelling a meeting.
 */
public class MeetingCancelFragment extends BaseFragment {

  /**
   * Argument key under which createInstance stores the serialized meeting and onViewCreated reads
   * it back.
   */
  public static final String REQUEST = "REQUEST";
  @InjectView(R.id.cancel_meeting_button)
  View mCancelMeetingButton;
  @InjectView(R.id.meeting_button_title)
  TextView mMeetingButtonTitle;
  @InjectView(R.id.meeting_time)
  TextView mMeetingtime;
  @InjectView(R.id.cancel_title)
  TextView mCancelTitle;
  @InjectView(R.id.cancel_subtitle)
  TextView mCancelSubtitle;
  @InjectView(R.id.meeting_cancel_reason)
  View mCancelReasonView;
  @InjectView(R.id.cancel_reason_text)
  TextView mCancelReasonText;
  private Meeting mRequest;
  /**
   * Set when the cancel call starts; while it is set, back and up go to the meeting list instead
   * of popping one entry.
   */
  private boolean mMeetingCancelRequestInProgress;
  /**
   * Set only on a successful response; it makes onCreateOptionsMenu show the Done item and makes
   * back leave for the list.
   */
  private boolean mMeetingCanceled;
  /**
   * Keeps the reason-field metric to one send per fragment instance.
   */
  private boolean mIsReasonTypingTracked = false;


  /**
   * The meeting goes into the argument bundle, so onViewCreated can read it again after the
   * fragment is recreated.
   */
  public static MeetingCancelFragment createInstance(Meeting request) {

    Bundle args = new Bundle();
    args.putSerializable(REQUEST, request);

    MeetingCancelFragment meetingCancelFragment = new MeetingCancelFragment();
    meetingCancelFragment.setArguments(args);

    return meetingCancelFragment;
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setFlockActionBarTitle(R.string.cancel_meeting);
    // Without this call, the fragment's onCreateOptionsMenu and onOptionsItemSelected are not
    // invoked.
    setHasOptionsMenu(true);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {

    boolean handled;

    switch (item.getItemId()) {

      case android.R.id.home: {
        Context context = WelreTorApplication.getInstance().getApplicationContext();

        // Up pops one entry only while no request is running and the title is not the canceled
        // title, which is set both on success and on error code 10005. With no action bar, only
        // the in-progress flag is checked. Otherwise it returns to the list in MeetingActivity or
        // finishes RequestMeetingActivity. Any other host gets no action, though the item still
        // counts as handled.
        if (!mMeetingCancelRequestInProgress && (getFlockActionBar() == null || !getFlockActionBar().getTitle().equals(
            context.getString(R.string.meeting_canceled_title)))) {
          getActivity().getSupportFragmentManager().popBackStack();
        }
        else {
          if (getActivity() instanceof MeetingActivity) {
            ((MeetingActivity) getActivity()).onFragmentReturn();
          }
          else if (getActivity() instanceof RequestMeetingActivity) {
            getActivity().finish();
          }
        }

        handled = true;
        break;
      }

      // Done is inflated only after a successful cancel, so mRequest is set when its metric reads
      // the meeting ID.
      case R.id.done:

        trackMetricOnDoneAction();

        if (getActivity() instanceof MeetingActivity) {
          ((MeetingActivity) getActivity()).onFragmentReturn();
        }
        else if (getActivity() instanceof RequestMeetingActivity) {
          getActivity().finish();
        }

        handled = true;
        break;

      default:
        handled = super.onOptionsItemSelected(item);
        break;

    }

    return handled;
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    super.onCreateOptionsMenu(menu, inflater);

    // Clears items added by others, so the screen shows no menu before the cancel succeeds and
    // only Done after it. The supportInvalidateOptionsMenu call on success triggers this rebuild.
    menu.clear();
    if (mMeetingCanceled) {
      inflater.inflate(R.menu.done_menu, menu);
    }
  }

  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

    return inflater.inflate(R.layout.cancel_meeting, container, false);
  }

  @Override
  public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {

    setFlockActionBarTitle(R.string.cancel_meeting);
    Bundle args = getArguments();
    // All times are formatted in the event time zone from the cloud config, not in the device
    // zone.
    Admin eventConfig = CloudConfigFileManager.getEventConfig(WelreTorApplication.getInstance());
    String meetingTimeZone = eventConfig.getTimeZone();

    mRequest = (Meeting) args.getSerializable(REQUEST);

    // Without a meeting, the views are never injected; the activity is finished after a toast.
    if (mRequest == null) {
      Toast.makeText(getContext(), getString(R.string.meeting_missing_error), Toast.LENGTH_SHORT).show();
      getActivity().finish();
    }
    else {

      ButterKnife.inject(this, view);

      // Set cancel details
      if (mRequest.getEndTime() != null) {
        // An end time is shown as is when present. Otherwise the end is derived as start plus
        // minutes, e.g. a 10:00 start with 30 minutes shows 10:30. With no end time, and either no
        // start or zero minutes, the time text stays as the layout has it.
        String date = view.getContext().getString(R.string.short_date_format,
            DateUtils.getDateString(DateUtils.DATE_FORMAT.SHORT_DATE_MONTH_DAY_FORMAT, mRequest.getDay(), meetingTimeZone),
            DateUtils.getDateString(DateUtils.DATE_FORMAT.TIME_FORMAT, mRequest.getTime(), meetingTimeZone),
            DateUtils.getDateString(DateUtils.DATE_FORMAT.TIME_FORMAT, mRequest.getEndTime(), meetingTimeZone));
        mMeetingtime.setText(date);
      }
      else if (mRequest.getTime() != null && mRequest.getMinutes() != 0) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(mRequest.getTime());
        calendar.add(Calendar.MINUTE, mRequest.getMinutes());

        String date = view.getContext().getString(R.string.short_date_format,
            DateUtils.getDateString(DateUtils.DATE_FORMAT.SHORT_DATE_MONTH_DAY_FORMAT, mRequest.getDay(), meetingTimeZone),
            DateUtils.getDateString(DateUtils.DATE_FORMAT.TIME_FORMAT, mRequest.getTime(), meetingTimeZone),
            DateUtils.getDateString(DateUtils.DATE_FORMAT.TIME_FORMAT, calendar.getTime(), meetingTimeZone));
        mMeetingtime.setText(date);

      }

      // The button starts disabled; only the reason watcher enables it.
      disableMeetingCancelButton();

      setupEditTextWatcherForReason();

      mCancelMeetingButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          trackMetricOnCancelAction();
          cancelMeeting();
        }
      });
    }
  }

  @Override
  public void onResume() {
    super.onResume();

    if (getActivity() instanceof MeetingActivity) {
      ((BaseNavigationDrawerFragmentActivity) getActivity()).disableSideNavIndicator();
    }
  }


  private void cancelMeeting() {

    // Title and button text switch to the canceling state before the call goes out.
    setFlockActionBarTitle(R.string.canceling_meeting);
    mMeetingButtonTitle.setText(R.string.canceling_meeting);
    disableMeetingCancelButton();
    // An edit to the reason would enable the button again while the call is in flight.
    mCancelReasonText.setEnabled(false);
    mMeetingCancelRequestInProgress = true;
    // The reason is sent as typed, surrounding whitespace included, since only its blankness was
    // checked.
    ServerApi.cancelMeeting(mRequest.getMeetingID(), String.valueOf(mCancelReasonText.getText()), false,
        new NetworkRequestCallBack<Boolean>() {
          @Override
          protected void handleResponse(ApiResponse<Boolean> response) {
            DDLog.d("Response " + response);
            // UI changes need an attached, visible fragment, but the flag and the event are set
            // regardless, so a later back press still leaves for the list. A response whose
            // isSuccess is false does nothing beyond the log.
            if (response.isSuccess()) {

              trackMetricCanceledView();

              mMeetingCanceled = true;
              if (getActivity() != null && !getActivity().isFinishing() && isAdded() && isVisible()) {
                setFlockActionBarTitle(R.string.meeting_canceled_title);
                // Rebuilds the menu so that onCreateOptionsMenu now adds Done.
                getActivity().supportInvalidateOptionsMenu();
                mCancelMeetingButton.setVisibility(View.GONE);
                mCancelReasonView.setVisibility(View.GONE);
                mCancelTitle.setText(R.string.meeting_canceled_title);
                mCancelSubtitle.setText(R.string.meeting_canceled_subtitle);
              }
              // Signal other views
              if (mRequest != null) {
                mRequest.setInviteStatusID(3);
                EventBus.getDefault().post(new RequestMeetingEvent<>(mRequest, 7));
              }
            }
          }

          @Override
          public void onErrorResponse(VolleyError volleyError) {
            DDLog.e("onErrorResponse " + volleyError);
            super.onErrorResponse(volleyError);


            // The user may have left the screen meanwhile; the error screen needs it attached.
            if (!isAdded()) {
              return;
            }
            // The error screen carries the meeting and SYNC_ERROR_TYPE; MeetingActivity's back
            // handling pops one entry for that type.
            nextFragment(RequestErrorFragment.createInstance(getString(R.string.trouble_syncing_title), getString(R.string.trouble_syncing_message),
                mRequest, RequestErrorFragment.SYNC_ERROR_TYPE), true);
          }

          @Override
          protected void handleServerError(ResponseException responseException) {
            DDLog.e("handleServerError " + responseException);
            // Error code 10005 is treated as the meeting already being canceled. Other views are
            // told the same as on success, and then the meeting-canceled error screen is shown,
            // which back turns into a return to the list.
            if (responseException != null && responseException.getErrorCode() == 10005) {

              // Signal other views
              setFlockActionBarTitle(R.string.meeting_canceled_title);
              if (mRequest != null) {
                mRequest.setInviteStatusID(3);
              }
              // Unlike on success, mMeetingCanceled stays false here, so the canceled title is
              // what makes up return to the list; back does so through the in-progress flag.
              EventBus.getDefault().post(new RequestMeetingEvent<>(mRequest, 7));

              if (isAdded()) {
                nextFragment(RequestErrorFragment.createInstance(getString(R.string.meeting_canceled_title), getString(R.string.error_meeting_canceled_message),
                    mRequest, RequestErrorFragment.MEETING_ALREADY_CANCELED_ERROR_TYPE), true);
              }
            }
            else if (isAdded()) {
              // Any other server error shows the retryable sync error, the same as a network failure.
              nextFragment(RequestErrorFragment.createInstance(getString(R.string.trouble_syncing_title), getString(R.string.trouble_syncing_message),
                  mRequest, RequestErrorFragment.SYNC_ERROR_TYPE), true);
            }
          }
        });
  }

  /**
   * Called by MeetingActivity.onBackPressed. Before any cancel attempt it pops one entry; once an
   * attempt has started it leaves for the meeting list.
   */
  protected void onBackPressed() {
    if (!mMeetingCancelRequestInProgress && !mMeetingCanceled) {
      getActivity().getSupportFragmentManager().popBackStack();
    }
    else {

      // Move to meeting list
      if (getActivity() instanceof MeetingActivity) {
        ((MeetingActivity) getActivity()).onFragmentReturn();
      }
      else if (getActivity() instanceof RequestMeetingActivity) {
        getActivity().finish();
      }
    }
  }

  /**
   * Each metric reads the meeting ID from mRequest, so these are only called after onViewCreated
   * has set it.
   */
  private void trackMetricCanceledView() {
    MetricBuilder.create("view", "meetingCanceled")
        .addMetadata("MeetingId", mRequest.getMeetingID())
        .track();
  }

  private void trackMetricOnCancelAction() {
    MetricBuilder.create("action",
        "meetingCancelMeetingButton")
        .addMetadata("View", "meetingCancelMeeting")
        .addMetadata("MeetingId", mRequest.getMeetingID())
        .track();
  }

  private void trackMetricOnDoneAction() {
    MetricBuilder.create("action",
        "meetingCancelMeetingDoneButton")
        .addMetadata("View", "meetingCanceled")
        .addMetadata("MeetingId", mRequest.getMeetingID())
        .track();
  }

  private void trackMetricForCancelReason() {
    MetricBuilder.create("action",
        "meetingCancelMeetingTextField")
        .addMetadata("View", "meetingCancelMeeting")
        .addMetadata("MeetingId", mRequest.getMeetingID())
        .track();
  }


  private void setupEditTextWatcherForReason() {
    mCancelReasonText.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        // isNotBlank treats whitespace-only text as empty, so three spaces keep the button
        // disabled.
        if (StringUtils.isNotBlank(s)) {
          enableMeetingCancelButton();
        }
        else {
          disableMeetingCancelButton();
        }

        // Track if the user typed something in the reason field.
        if(!mIsReasonTypingTracked) {
          trackMetricForCancelReason();
          mIsReasonTypingTracked = true;
        }
      }

      @Override
      public void afterTextChanged(Editable s) {
      }
    });
  }

  private void enableMeetingCancelButton() {
    // SRC_ATOP tints the background with the primary colour while keeping the drawable's shape;
    // disableMeetingCancelButton applies grey the same way.
    mCancelMeetingButton.getBackground().setColorFilter(UIUtils.getPrimaryColor(getActivity()), PorterDuff.Mode.SRC_ATOP);
    mCancelMeetingButton.setEnabled(true);
  }

  private void disableMeetingCancelButton() {
    mCancelMeetingButton.getBackground().setColorFilter(getContext().getResources().getColor(R.color.grey_color), PorterDuff.Mode.SRC_ATOP);
    mCancelMeetingButton.setEnabled(false);

  }

}
