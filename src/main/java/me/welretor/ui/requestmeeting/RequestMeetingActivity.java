/*
 * Hosts the flow for requesting a meeting with another user. onCreate reads the requestee and the
 * calling screen from the intent, shows the main fragment, and creates the MeetingRequestHandler
 * that the fragments share through getMeetingRequestHandler. The signed-in user is the requester,
 * and a 30-minute availability lookup starts at once. Fragments return through onFragmentReturn,
 * which pops the back stack or shows the main fragment again.
 */
package me.welretor.ui.requestmeeting;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import me.welretor.WelreTorApplication;
import me.welretor.R;
import me.welretor.activity.BaseFragmentActivity;
import me.welretor.analytics.MetricBuilder;
import me.welretor.model.User;
import me.welretor.ui.util.UIUtils;

public class RequestMeetingActivity extends BaseFragmentActivity {

    public static final String CALLINGACTIVITY = "CALLING_ACTIVITY";
    public static final String USER = "User";
    /**
     * In minutes; the same value as MeetingRequestHandler.THIRTY_MINUTES.
     */
    public static final int DEFAULT_TIME_SLOT = 30;
    private RequestMeetingMainFragment requestMeetingMainFragment;

    public enum CALLING_ACTIVITY {
        USER_PROFILE, EXHIBITOR_PROFILE;

        /**
         * Turns the number stored by the intent factory back into a constant: 1 gives
         * EXHIBITOR_PROFILE, and 0 or any other number gives USER_PROFILE.
         */
        static CALLING_ACTIVITY getActivity(int activityNum) {
            CALLING_ACTIVITY result;

            switch (activityNum) {
                case 1:
                    result = CALLING_ACTIVITY.EXHIBITOR_PROFILE;
                    break;
                case 0:
                default:
                    result = CALLING_ACTIVITY.USER_PROFILE;
                    break;
            }

            return result;
        }
    }

    private CALLING_ACTIVITY callingActivity;
    private MeetingRequestHandler meetingRequestHandler;

    public static Intent createRequestMeetingActivityIntent(Context context, User requestee, CALLING_ACTIVITY callingActivity) {
        Intent intent = new Intent(context, RequestMeetingActivity.class);
        intent.putExtra(USER, requestee);
        // Stores the ordinal, which getActivity maps back; onCreate treats a missing value, read
        // as -1, as an error.
        intent.putExtra(CALLINGACTIVITY, callingActivity.ordinal());
        return intent;
    }

    public void trackViewMetrics(String view) {
        MetricBuilder.create("view", view).track();
    }

    public void enableHomeButton(boolean enable) {
        getSupportActionBar().setHomeButtonEnabled(enable);
        getSupportActionBar().setDisplayHomeAsUpEnabled(enable);
    }

    public MeetingRequestHandler getMeetingRequestHandler() {
        return meetingRequestHandler;
    }

    /**
     * Hides the keyboard, then pops one back stack entry if any exist. Otherwise it swaps the main
     * fragment made in addFirstFragment back into the container.
     */
    public void onFragmentReturn() {
        UIUtils.hideKeyboard(this);
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
        } else {
            getSupportFragmentManager().beginTransaction().replace(R.id.root_container, requestMeetingMainFragment, "main").commit();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        enableHomeButton(true);

        Bundle extras = getIntent().getExtras();

        User requestee = (User) extras.getSerializable(USER);
        // The activity can't run without a requestee and fails at once if the intent has none.
        if (requestee == null)
            throw new IllegalArgumentException("User not supplied");

        int activityNum = extras.getInt(CALLINGACTIVITY, -1);
        if (activityNum == -1)
            throw new IllegalArgumentException("Calling Activity not supplied");

        // Must come before addFirstFragment, which passes callingActivity to the main fragment.
        callingActivity = CALLING_ACTIVITY.getActivity(activityNum);

        addFirstFragment();
        // The requester is the signed-in user and the requestee is the user from the intent.
        User requestor = WelreTorApplication.getInstance().getUser(this);
        meetingRequestHandler = new MeetingRequestHandler(requestor, requestee);
        // The lookup result goes only to callbacks registered on this handler, which fragments
        // reach through getMeetingRequestHandler.
        meetingRequestHandler.getMeetingAvailability(requestee, DEFAULT_TIME_SLOT);
    }

    protected void addFirstFragment() {
        requestMeetingMainFragment = RequestMeetingMainFragment.createInstance((User) getIntent().getSerializableExtra(RequestMeetingActivity.USER), callingActivity);
        // Replaces rather than adds, so a recreated activity shows one main fragment, the new one
        // that works with the new handler.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.root_container, requestMeetingMainFragment, "main")
                .commit();
    }
}
