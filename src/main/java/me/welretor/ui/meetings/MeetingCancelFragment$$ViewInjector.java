package me.welretor.ui.meetings;

import android.view.View;

import butterknife.ButterKnife;

import me.welretor.R;

/**
 * Generated code from Butter Knife. Do not modify!
 */
public class MeetingCancelFragment$$ViewInjector {
  /**
   * Each view is required, so a layout missing any of these ids fails at injection instead of
   * leaving a null field. Non-TextView fields take the plain View.
   */
  public static void inject(ButterKnife.Finder finder, final me.welretor.ui.meetings.MeetingCancelFragment target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.cancel_meeting_button, "field 'mCancelMeetingButton'");
    target.mCancelMeetingButton = view;
    view = finder.findRequiredView(source, R.id.meeting_button_title, "field 'mMeetingButtonTitle'");
    target.mMeetingButtonTitle = (android.widget.TextView) view;
    view = finder.findRequiredView(source, R.id.meeting_time, "field 'mMeetingtime'");
    target.mMeetingtime = (android.widget.TextView) view;
    view = finder.findRequiredView(source, R.id.cancel_title, "field 'mCancelTitle'");
    target.mCancelTitle = (android.widget.TextView) view;
    view = finder.findRequiredView(source, R.id.cancel_subtitle, "field 'mCancelSubtitle'");
    target.mCancelSubtitle = (android.widget.TextView) view;
    view = finder.findRequiredView(source, R.id.meeting_cancel_reason, "field 'mCancelReasonView'");
    target.mCancelReasonView = view;
    view = finder.findRequiredView(source, R.id.cancel_reason_text, "field 'mCancelReasonText'");
    target.mCancelReasonText = (android.widget.TextView) view;
  }

  /**
   * Nulls every injected field. After this, code that touches the views would throw until the next
   * inject.
   */
  public static void reset(me.welretor.ui.meetings.MeetingCancelFragment target) {
    target.mCancelMeetingButton = null;
    target.mMeetingButtonTitle = null;
    target.mMeetingtime = null;
    target.mCancelTitle = null;
    target.mCancelSubtitle = null;
    target.mCancelReasonView = null;
    target.mCancelReasonText = null;
  }
}
