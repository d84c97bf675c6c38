/*
 * Drives the app's onboarding as a state machine. On creation, on any child result of RESULT_OK,
 * and after a config download, it recomputes a state from the stored user, global user, username
 * and selected event. It then starts the matching sign-in, event, profile or main screen with
 * startActivityForResult. A cancel from a child steps back to an earlier screen, chosen by request
 * code. A config download runs behind an EventPickerDialogFragment that shows progress and starts
 * the download once visible, and a static counter caps repeated attempts.
 */
package me.welretor.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import me.welretor.WelreTorApplication;
import me.welretor.EventConfigManager;
import me.welretor.R;
import me.welretor.SignInChooseAccountActivity;
import me.welretor.SignInEventPickerActivity;
import me.welretor.SigninEnterEmailActivity;
import me.welretor.SigninEnterPasswordActivity;
import me.welretor.StateManager;
import me.welretor.alarm.AgendaAlarmService;
import me.welretor.analytics.MetricSessionHandler;
import me.welretor.cloudconfig.CloudConfigSetting;
import me.welretor.db.dao.DDProvider;
import me.welretor.image.Utils;
import me.welretor.model.Admin;
import me.welretor.model.GlobalUser;
import me.welretor.model.User;
import me.welretor.ui.dialog.EventPickerDialogFragment;
import me.welretor.ui.linkedinprofileimporter.CreateProfileActivity;
import me.welretor.ui.linkedinprofileimporter.LinkedInProfileActivity;
import me.welretor.ui.util.UIUtils;
import me.welretor.util.CloudConfigFileManager;
import me.welretor.util.ConfigAndAssetsDownloader;
import me.welretor.util.DDLog;

import org.apache.commons.lang3.StringUtils;

public class OnboardingFlowActivity extends AppCompatActivity implements ConfigAndAssetsDownloader.ConfigAndAssetsDownloadListener {

    /**
     * Request codes 0 to 5 must stay distinct, because onActivityResult tells the child screens
     * apart only by these values; a cancel under this code goes back to event choice.
     */
    public static final int PROFILE_FILLER_ACTIVITY = 3;
    private static final int CHOOSE_ACCOUNT_ACTIVITY = 0;
    private static final int ENTER_PASSWORD_ACTIVITY = 1;
    private static final int CHOOSE_EVENT_ACTIVITY = 2;
    private static final int SSO_LOGIN_ACTIVITY = 4;
    private static final int ENTER_EMAIL_ADDRESS_ACTIVITY = 5;
    /**
     * With count starting at 0, passes at count 0 through 4 start a download (five attempts), and
     * the sixth DOWNLOAD_CONFIG pass, at count 5, restarts the flow instead.
     */
    private static final int STUCK_IN_LOOP_COUNT = 5;
    /**
     * Static so the attempt count is shared across instances. It is reset to 0 in onDestroy and
     * when the limit restarts the flow.
     */
    private static int count = 0;
    /**
     * Created by ensureDialogFragment whenever none is attached; startMainActivity dismisses it
     * and sets it back to null.
     */
    private EventPickerDialogFragment mEventPickerDialogFragment;
    private MetricSessionHandler mMetricSessionHandler;

    /**
     * launchNextActivity reuses this intent with FLAG_ACTIVITY_CLEAR_TOP when it gives up on
     * config downloads.
     */
    public static Intent createIntent(Context context) {
        return new Intent(context, OnboardingFlowActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mMetricSessionHandler = MetricSessionHandler.getInstance(this);
        // There is no check of savedInstanceState, so every creation, recreation included,
        // recomputes the state and launches a screen.
        launchNextActivity();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mMetricSessionHandler.onAppReturnedToForeground();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Background is reported only when the whole app has left the foreground, not when this
        // activity is merely covered by one of its own child screens.
        if (Utils.isApplicationBroughtToBackground()) {
            mMetricSessionHandler.onAppInBackGround();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any child returning RESULT_OK re-runs the state check instead of naming a fixed next
        // screen, so the stored values alone decide where to go next.
        if (resultCode == RESULT_OK) {
            // forward transition
            overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
            // launch next onboarding activity
            launchNextActivity();
        } else if (resultCode == RESULT_CANCELED) {
            // Animate reverse transition
            overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
            // Backing out of event choice or password entry returns to the first sign-in screen
            // (account chooser or email entry, or SSO when the resource flag is set). Any other
            // cancel, such as from the email or SSO screen, closes onboarding; result codes other
            // than OK and CANCELED do nothing.
            if (requestCode == CHOOSE_EVENT_ACTIVITY || requestCode == ENTER_PASSWORD_ACTIVITY) {
                if (!isSSOEnabled()) {
                    startAccountChooserActivity();
                } else {
                    startSSOLoginActivity();
                }
            } else if (requestCode == PROFILE_FILLER_ACTIVITY) {
                startEventChooserActivity();
            } else {
                finish();
            }

        }
    }


    @Override
    public void onConfigDownloadSuccess() {
        Context context = getApplicationContext();

        Intent agendaAlarmService;
        // Notification scheduling is brought in line with the fresh config before moving on: the
        // alarm service gets "CREATE" when session notifications are enabled and "CANCEL"
        // otherwise.
        if (CloudConfigFileManager.isSettingEnabled(context, CloudConfigSetting.SESSION_NOTIFICATIONS_ENABLED)) {
            agendaAlarmService = AgendaAlarmService.createIntent(context, "CREATE");
        } else {
            agendaAlarmService = AgendaAlarmService.createIntent(context, "CANCEL");
        }
        startService(agendaAlarmService);

        // If shouldDownloadConfig still asks for a download, this pass counts as another attempt
        // against STUCK_IN_LOOP_COUNT.
        launchNextActivity();
    }

    @Override
    public void onConfigDownloadProgress(int progress) {
        // A null listener means a dialog created here only shows progress and starts no download;
        // an already added dialog is kept as it is.
        ensureDialogFragment(null);
        if (!isFinishing()) {
            if (mEventPickerDialogFragment != null) {
                mEventPickerDialogFragment.setProgress(progress);
            }
        }
    }

    /**
     * Closes the flow with an error, dialog and all, rather than leave it showing for good; the
     * next start tries again.
     */
    @Override
    public void onConfigDownloadError() {
        Toast.makeText(this, getString(R.string.unknown_error_message), Toast.LENGTH_SHORT).show();
        finish();
    }

    @Override
    protected void onDestroy() {
        // Since count is static, destroying any instance also resets the attempt budget for
        // whichever instance runs next.
        count=0;
        super.onDestroy();
    }
    private void launchNextActivity() {
        OnboardingState state = getOnboardingState();
        switch (state) {
            case DOWNLOAD_CONFIG:
                // The lock is this instance while count is static, so it only serialises calls
                // made on the same activity.
                synchronized(this) {
                    //Prevent StackOverflow in case the Config won't load.
                    if(count < STUCK_IN_LOOP_COUNT) {
                        // The download is started only once the dialog reports it is visible, so
                        // progress updates always have a dialog to draw on; progress begins at 10.
                        ensureDialogFragment(new EventPickerDialogFragment.EventPickerDialogVisibilityListener() {
                            @Override
                            public void onEventPickerDialogVisible() {
                                mEventPickerDialogFragment.setProgress(10.0F, R.drawable.ic_downloading_indicator);
                                ConfigAndAssetsDownloader.downloadConfig(OnboardingFlowActivity.this, OnboardingFlowActivity.this);
                            }
                        });
                        count++;
                    }else{
                        // Marks the user as logged out and restarts this activity on top of a
                        // cleared stack, with the count reset for the new instance.
                        count = 0;
                        WelreTorApplication.getInstance().setLoggedOut(true);
                        Toast.makeText(this, getString(R.string.unknown_error_message), Toast.LENGTH_SHORT).show();
                        Intent intent = OnboardingFlowActivity.createIntent(this);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        finish();
                        return;
                    }
                }
                break;
            case MAIN_ACTIVITY:
                startMainActivity();
                break;
            case FILL_PROFILE:
                startProfileActivity();
                break;
            case CHOOSE_EVENT:
                startEventChooserActivity();
                break;
            case CHOOSE_ACCOUNT:
                startAccountChooserActivity();
                break;
            case SSO_LOGIN:
                startSSOLoginActivity();
                break;
            case ENTER_PASSWORD:
                startPasswordActivity();
                break;
            // Reached for UNKNOWN: stored event rows are deleted and the logged-out flag is
            // cleared, then the state is computed again from what remains stored.
            default:
                wipeData();
                Toast.makeText(this, R.string.an_unknown_error_occurred_please_log_in_again_, Toast.LENGTH_SHORT).show();
                launchNextActivity();
                break;
        }
    }

    /**
     * Deletes every row behind the EventUpdater content URI, since a null selection matches all
     * rows, then sets the logged-out flag to false.
     */
    private void wipeData() {
        getContentResolver().delete(DDProvider.EventUpdater.CONTENT_URI, null, null);
        WelreTorApplication.getInstance().setLoggedOut(false);
    }

    /**
     * Checks run in priority order, and the first match wins:
     * 1) A pending config download beats everything.
     * 2) A set-up profile with a selected event goes to the main screen.
     * 3) A user without a set-up profile goes to profile filling.
     * 4) A known user with no event goes to event choice.
     * 5) No global user and no username goes to sign-in.
     * 6) A username with no global user asks for a password. Anything else stays UNKNOWN.
     */
    private OnboardingState getOnboardingState() {
        User user = StateManager.getUser(OnboardingFlowActivity.this);
        GlobalUser globalUser = StateManager.getGlobalUser(OnboardingFlowActivity.this);
        String username = StateManager.getUsername(OnboardingFlowActivity.this);
        // selectedEvent is dereferenced in the second and fourth checks without a null test, and a
        // blank id there means no event has been chosen.
        Admin selectedEvent = EventConfigManager.getInstance(this).getEventConfig();
        OnboardingState state = OnboardingState.UNKNOWN;
        if (ConfigAndAssetsDownloader.shouldDownloadConfig(OnboardingFlowActivity.this)) {
            state = OnboardingState.DOWNLOAD_CONFIG;
        } else if (user != null && user.isProfileSetup() && !StringUtils.isBlank(selectedEvent.getId())) {
            state = OnboardingState.MAIN_ACTIVITY;
        } else if (user != null && !user.isProfileSetup()) {
            state = OnboardingState.FILL_PROFILE;
        } else if (((globalUser != null || user != null) && StringUtils.isBlank(selectedEvent.getId()))) {
            state = OnboardingState.CHOOSE_EVENT;
        } else if (globalUser == null && StringUtils.isBlank(username)) {
            if (!isSSOEnabled()) {
                state = OnboardingState.CHOOSE_ACCOUNT;
            } else {
                state = OnboardingState.SSO_LOGIN;
            }
        } else if (globalUser == null && !StringUtils.isBlank(username)) {
            state = OnboardingState.ENTER_PASSWORD;
        }

        return state;
    }

    private void startProfileActivity() {
        // show LinkedIn import feature based on cloud config
        Intent intent;
        // Both profile screens report back under PROFILE_FILLER_ACTIVITY, so onActivityResult
        // treats them alike.
        if (CloudConfigFileManager.isSettingEnabled(this, CloudConfigSetting.ENABLE_LINKEDIN_PROFILE_IMPORT, true)) {
            intent = new Intent(OnboardingFlowActivity.this, LinkedInProfileActivity.class);
        } else {
            intent = new Intent(this, CreateProfileActivity.class);
        }
        startActivityForResult(intent, PROFILE_FILLER_ACTIVITY);
    }

    private void startAccountChooserActivity() {
        // The chooser is used only when all three resource flags agree; for example, chooser
        // enabled but privacy checkbox enabled falls back to email entry.
        if (accountChooserEnabled()) {
            Intent intent = new Intent(OnboardingFlowActivity.this, SignInChooseAccountActivity.class);
            startActivityForResult(intent, CHOOSE_ACCOUNT_ACTIVITY);
        } else {
            Intent intent = new Intent(OnboardingFlowActivity.this, SigninEnterEmailActivity.class);
            startActivityForResult(intent, ENTER_EMAIL_ADDRESS_ACTIVITY);
        }
    }

    private boolean accountChooserEnabled() {
        return getResources().getBoolean(R.bool.account_chooser_enabled)
                && !getResources().getBoolean(R.bool.privacy_policy_checkbox_enabled)
                && !getResources().getBoolean(R.bool.use_username);
    }

    private void startPasswordActivity() {
        Intent intent = new Intent(OnboardingFlowActivity.this, SigninEnterPasswordActivity.class);
        startActivityForResult(intent, ENTER_PASSWORD_ACTIVITY);
    }

    private void startEventChooserActivity() {
        Intent intent = new Intent(OnboardingFlowActivity.this, SignInEventPickerActivity.class);
        startActivityForResult(intent, CHOOSE_EVENT_ACTIVITY);
    }

    private void startSSOLoginActivity() {
        Intent intent = new Intent(OnboardingFlowActivity.this, SSOLoginActivity.class);
        startActivityForResult(intent, SSO_LOGIN_ACTIVITY);
    }

    private void startMainActivity() {
        // The dialog is dismissed only if it is in a valid state, and a failed dismiss is logged,
        // not rethrown, so the main screen still opens.
        if (UIUtils.isFragmentInValidState(mEventPickerDialogFragment)) {
            try {
                mEventPickerDialogFragment.dismiss();
                mEventPickerDialogFragment = null;
            } catch (IllegalStateException e) {
                DDLog.e("Problems closing Event Picker Dialog", e);
            }
        }
        Utils.startMainActivity(this);
        // Finishing removes onboarding from the back stack, so Back from the main screen does not
        // return here.
        finish();
    }

    private void ensureDialogFragment(EventPickerDialogFragment.EventPickerDialogVisibilityListener listener) {
        // A new dialog is built only when none exists or the old one is no longer added, so a
        // listener passed while a dialog is already added is not attached.
        if ((mEventPickerDialogFragment == null || !mEventPickerDialogFragment.isAdded())) {
            if(!isFinishing()) {
                mEventPickerDialogFragment = new EventPickerDialogFragment();
                mEventPickerDialogFragment.setEventPickerDialogVisibilityListener(listener);
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.add(mEventPickerDialogFragment, null);
                // commitAllowingStateLoss lets the dialog be added even after the activity's state
                // was saved, as when a download callback arrives in the background; the add is
                // then not restored.
                ft.commitAllowingStateLoss();
            }
        }
    }

    /**
     * The same flag picks SSO_LOGIN over CHOOSE_ACCOUNT in getOnboardingState and picks where a
     * cancel from password or event entry goes back to.
     */
    private boolean isSSOEnabled() {
        return getResources().getBoolean(R.bool.sso_login_enabled);
    }

    /**
     * UNKNOWN is the result when no check in getOnboardingState matches, and it makes
     * launchNextActivity wipe event data.
     */
    private enum OnboardingState {
        UNKNOWN, DOWNLOAD_CONFIG, MAIN_ACTIVITY, FILL_PROFILE, CHOOSE_EVENT, CHOOSE_ACCOUNT, SSO_LOGIN, ENTER_PASSWORD
    }

}
