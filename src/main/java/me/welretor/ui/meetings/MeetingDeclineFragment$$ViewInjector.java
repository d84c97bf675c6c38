package me.welretor.ui.meetings;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import me.welretor.R;

/**
 * Binds each annotated view by id; findRequiredView fails if an id is absent from the inflated
 * layout.
 */
public class MeetingDeclineFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final MeetingDeclineFragment target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.description, "field 'mDescription'");
    target.mDescription = (TextView) view;
    view = finder.findRequiredView(source, R.id.decline_meeting_button, "field 'mDeclineMeetingButton'");
    // Kept as a plain View with no cast, matching the field type, so any widget can serve as the
    // button or reason view.
    target.mDeclineMeetingButton = view;
    view = finder.findRequiredView(source, R.id.meeting_button_title, "field 'mMeetingButtonTitle'");
    target.mMeetingButtonTitle = (TextView) view;
    view = finder.findRequiredView(source, R.id.meeting_time, "field 'mMeetingtime'");
    target.mMeetingtime = (TextView) view;
    view = finder.findRequiredView(source, R.id.decline_title, "field 'mDeclineTitle'");
    target.mDeclineTitle = (TextView) view;
    view = finder.findRequiredView(source, R.id.decline_subtitle, "field 'mDeclineSubtitle'");
    target.mDeclineSubtitle = (TextView) view;
    view = finder.findRequiredView(source, R.id.decline_reason, "field 'mDeclineReason'");
    target.mDeclineReason = view;
  }

  /**
   * Nulls every bound view so the fragment holds no references to a destroyed hierarchy; any later
   * access must tolerate null.
   */
  public static void reset(MeetingDeclineFragment target) {
    target.mDescription = null;
    target.mDeclineMeetingButton = null;
    target.mMeetingButtonTitle = null;
    target.mMeetingtime = null;
    target.mDeclineTitle = null;
    target.mDeclineSubtitle = null;
    target.mDeclineReason = null;
  }
}
