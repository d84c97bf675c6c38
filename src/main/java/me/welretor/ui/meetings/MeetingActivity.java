/*
 * Hosts the meeting screens in one container. It creates a MeetingListHandler and starts loading
 * all meetings, then puts the meeting list fragment in the root container under the tag "main". Up
 * and back presses go to whichever details, decline, cancel or error fragment is current. Child
 * fragments call onFragmentReturn to swap the stored list fragment back in, and
 * onMeetingListSyncErrorReturn to pop an error screen and reload. Those returns depend on the
 * meetingListFragment field, so it is set on a fresh start and recovered from the fragment manager
 * after recreation.
 */
package me.welretor.ui.meetings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.MenuItem;

import me.welretor.WelreTorApplication;
import me.welretor.R;
import me.welretor.analytics.MetricBuilder;
import me.welretor.model.User;
import me.welretor.ui.BaseNavigationDrawerFragmentActivity;
import me.welretor.ui.requestmeeting.RequestErrorFragment;

/**
 * The parent activity for any of the MeetingDetailsFragments.
 */
public class MeetingActivity extends BaseNavigationDrawerFragmentActivity {
  /**
   * The single list instance that onFragmentReturn puts back; it is set in addFirstFragment or
   * recovered in onCreate.
   */
  private MeetingListFragment meetingListFragment;
  /**
   * Created in onCreate for the current user; fragments reach it through getMeetingListHandler.
   */
  private MeetingListHandler meetingListHandler;

  public static Intent createMeetingActivityIntent(Context context) {
    return new Intent(context, MeetingActivity.class);
  }

  public void onFragmentReturn() {
    // Replace, not add, so whichever details or error fragment held the container is removed, and
    // the "main" tag keeps the list findable by onBackPressed. Title and side nav indicator are
    // reset because child fragments change them; MeetingCancelFragment, for example, disables the
    // indicator in onResume.
    getSupportFragmentManager().beginTransaction().replace(R.id.root_container, meetingListFragment, "main").commit();
    setFlockActionBarTitle(R.string.meetings_title);
    enableSideNavIndicator();
  }

  public void onMeetingListSyncErrorReturn() {
    // Drops the top back-stack entry, which is the error screen, before asking the handler for the
    // meetings again.
    getSupportFragmentManager().popBackStack();
    meetingListHandler.getAllMeetings();
  }

  public MeetingListHandler getMeetingListHandler() {
    return meetingListHandler;
  }

  public void trackViewMetrics(String microAppTitle) {

    MetricBuilder.create("view", microAppTitle)
        .track();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    User user = WelreTorApplication.getInstance().getUser(this);
    meetingListHandler = new MeetingListHandler(user);
    // Runs on every creation, recreation included, so the meetings are loaded again after a
    // rotation too.
    meetingListHandler.getAllMeetings();

    trackMetricOnMicroAppTapAction();

    if (savedInstanceState == null) {
      addFirstFragment();
    }
    else {
      // A recreated activity gets its fragments back, the list among them.
      for (Fragment fragment : getSupportFragmentManager().getFragments()) {
        if (fragment instanceof MeetingListFragment) {
          meetingListFragment = (MeetingListFragment) fragment;
        }
      }
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {

    boolean handled;

    Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.root_container);

    if (currentFragment == null) {
      handled = super.onOptionsItemSelected(item);
    }
    else {

      final String fragmentClassName = currentFragment.getClass().getSimpleName();
      if (fragmentClassName.equals(RequestErrorFragment.class.getSimpleName())) {
        int errorType = ((RequestErrorFragment) currentFragment).getErrorType();
        // A meeting list sync error is left to the base activity; every other error type handles
        // the item itself.
        if (errorType == RequestErrorFragment.MEETING_LIST_SYNC_ERROR_TYPE) {
          handled = super.onOptionsItemSelected(item);
        }
        else {
          handled = currentFragment.onOptionsItemSelected(item);
        }

      }
      else if (fragmentClassName.equals(MeetingDeclineFragment.class.getSimpleName()) || fragmentClassName.equals(
          MeetingDetailsFragment.class.getSimpleName()) || fragmentClassName.equals(
          MeetingCancelFragment.class.getSimpleName())) {
        // The fragment's own return value is ignored and true is returned, so the base activity
        // never acts on an item while a details, decline or cancel screen is current.
        currentFragment.onOptionsItemSelected(item);
        handled = true;

      }
      else {
        handled = super.onOptionsItemSelected(item);
      }
    }

    return handled;
  }

  @Override
  public void onBackPressed() {
    // Only the fragment tagged "main" is inspected. When no fragment has that tag, the press does
    // nothing here, since super.onBackPressed is never called.
    Fragment currentFragment = getSupportFragmentManager().findFragmentByTag("main");
    if (currentFragment != null) {

      final String fragmentClassName = currentFragment.getClass().getSimpleName();
      if (fragmentClassName.equals(MeetingDeclineFragment.class.getSimpleName())) {
        // Meeting Details can pop meeting decline fragment
        ((MeetingDeclineFragment) currentFragment).onBackPressed();

      }
      else if (fragmentClassName.equals(MeetingCancelFragment.class.getSimpleName())) {
        // Meeting Details can pop meeting cancel fragment
        ((MeetingCancelFragment) currentFragment).onBackPressed();

      }
      else if (fragmentClassName.equals(MeetingDetailsFragment.class.getSimpleName())) {
        // Details can pop back to upcoming/past
        onFragmentReturn();

      }
      else if (currentFragment.getClass().getSimpleName().equals(RequestErrorFragment.class.getSimpleName())) {
        // Errors can pop to meeting list
        if (((RequestErrorFragment) currentFragment).getErrorType() == RequestErrorFragment.MEETING_LIST_SYNC_ERROR_TYPE) {
          // A meeting list sync error closes the activity, a canceled meeting goes back to the
          // list, and any other error pops one back-stack entry.
          finish();
        }
        else if (((RequestErrorFragment) currentFragment).getErrorType() == RequestErrorFragment.MEETING_ALREADY_CANCELED_ERROR_TYPE) {
          onFragmentReturn();
        }
        else {
          getSupportFragmentManager().popBackStack();
        }
      }
      else {
        finish();
      }
    }
  }

  @Override
  public void onPause() {
    super.onPause();

    // Restores the side nav indicator that child fragments disable in their onResume.
    enableSideNavIndicator();
  }

  /**
   * Called only on a fresh start; onBackPressed and onFragmentReturn both rely on the "main" tag
   * given here.
   */
  protected void addFirstFragment() {

    trackMetricForMeetingListView();

    meetingListFragment = MeetingListFragment.createInstance();

    getSupportFragmentManager().beginTransaction().add(R.id.root_container,
        meetingListFragment, "main").commit();
  }

  private void trackMetricForMeetingListView() {

    MetricBuilder.create("view", "meetingViewAll")
        .track();
  }

  private void trackMetricOnMicroAppTapAction() {

    MetricBuilder.create("action",
        "meetingAppSection")
        .track();
  }
}
