/*
 * Lets a signed-in user pick an event, then runs the sign-in chain for it behind a progress
 * dialog. onResume fetches the events, splits them into upcoming and past sections, and selects
 * the event at once when there is exactly one. Selecting runs chained callbacks: old-data cleanup,
 * linking the user, user settings, config and assets download, then data and user dumps, each
 * advancing the dialog through ProgressStep. When the dialog's completion animation ends the
 * activity finishes. Config or dump errors dismiss the dialog and leave the picker open.
 * Login-flow flags are kept in fields so the metrics tracker can be re-saved along the way.
 */
package me.welretor;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.DrawableRes;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.welretor.alarm.AgendaAlarmService;
import me.welretor.analytics.MetricBuilder;
import me.welretor.analytics.MetricSessionHandler;
import me.welretor.api.ServerApi;
import me.welretor.api.impl.base.ApiResponse;
import me.welretor.api.model.v2.services.DataDumpFetcher;
import me.welretor.api.model.v2.services.UserDumpFetcher;
import me.welretor.api.model.v2.services.UsersInAppFetcher;
import me.welretor.api.network.NetworkRequestFabIndicatorCallback;
import me.welretor.api.network.NetworkRequestProgressDialogCallback;
import me.welretor.api.services.ResponseException;
import me.welretor.cache.UserContextCacheImpl;
import me.welretor.cloudconfig.CloudConfigSetting;
import me.welretor.gcm.GcmUtils;
import me.welretor.ibeacon.BeaconService;
import me.welretor.image.Utils;
import me.welretor.model.Admin;
import me.welretor.model.CurrentUserSettings;
import me.welretor.model.User;
import me.welretor.progressindicatorfab.FabProgressIndicatorView;
import me.welretor.ui.SyncStatusUpdaterFragment;
import me.welretor.ui.dialog.EventPickerDialogFragment;
import me.welretor.ui.dialog.LogoutAlertDialog;
import me.welretor.ui.util.UIUtils;
import me.welretor.util.CloudConfigFileManager;
import me.welretor.util.ConfigAndAssetsDownloader;
import me.welretor.util.DateUtils;
import me.welretor.util.OldEventPlumber;
import me.welretor.util.SupportAppHelper;
import me.welretor.views.ColoredButton;

import org.apache.commons.lang3.StringUtils;

public class SignInEventPickerActivity extends AppCompatActivity implements ConfigAndAssetsDownloader.ConfigAndAssetsDownloadListener {

    @InjectView(R.id.signin_signed_in_as)
    TextView mSignedInAsTextView;

    @InjectView(R.id.signin_event_list)
    ListView mEventsList;

    @InjectView(R.id.signin_add_event_layout)
    LinearLayout mAddEventLayout;

    @InjectView(R.id.signin_add_event_button)
    ColoredButton mAddEventButton;
    /**
     * Copies of the login-flow tracker flags, read in onResume and written back to the tracker at
     * several later steps of the chain.
     */
    private boolean mInitialLogin = false;
    private boolean mIsPasswordActivityCalled = false;

    public static final String EXTRA_MESSAGE = "message";
    public static final String PROPERTY_REG_ID = "registration_id";
    /**
     * Boolean intent extra read in onCreate; when true the toolbar hides the up button, goBack
     * uses a slide animation, and a single-event list is not auto-selected.
     */
    public static final String FROM_MAIN_ACTIVITY_KEY = "frommainactivity";

    private boolean mFromMainActivity = false;
    /**
     * Event config loaded in onCreate; the adapter compares each row's id with its id to show the
     * current-event indicator.
     */
    private Admin mCurrentlySelectedEvent;
    /**
     * The progress dialog shared by every step of the selection chain; ensureFragment creates it
     * on demand and the progress setters go through it.
     */
    private EventPickerDialogFragment mEventPickerDialogFragment;
    public static final String EVENT_PICKER_DIALOG_TAG = "event_picker";

    /**
     * Checkpoints of the selection chain as a percentage and an icon shown by the progress dialog;
     * the values rise in call order, and config download progress fills the gap between
     * LINK_USER_COMPLETE (30) and ASSET_DOWNLOAD_COMPLETE (80).
     */
    private enum ProgressStep {
        START(0f, R.drawable.ic_refresh_indicator),
        OLD_CLEANUP_COMPLETE(10f, R.drawable.ic_linking_indicator),
        LINK_USER_COMPLETE(30f, R.drawable.ic_downloading_indicator),
        ASSET_DOWNLOAD_COMPLETE(80f, R.drawable.ic_event_data_indicator),
        COMPLETE(100f, R.drawable.ic_check_indicator);

        private float progress;
        @DrawableRes private int progressIcon;

        ProgressStep(float progress, @DrawableRes int progressIcon) {
            this.progress = progress;
            this.progressIcon = progressIcon;
        }
    }

    private MetricSessionHandler mMetricSessionHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mMetricSessionHandler = MetricSessionHandler.getInstance(this);

        setContentView(R.layout.signin_event_picker);
        ButterKnife.inject(this);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The extras bundle can be null when the activity is started without extras, so it is
        // checked before reading the flag.
        if (getIntent().getExtras() != null) {
            mFromMainActivity = getIntent().getExtras().getBoolean(FROM_MAIN_ACTIVITY_KEY, false);
        }
        //stop any running Beacon Services, if necessary.
        stopService(new Intent(SignInEventPickerActivity.this, BeaconService.class));
        getSupportActionBar().setTitle(R.string.choose_event);
        // Up navigation is offered only when the picker was not opened from the main activity.
        getSupportActionBar().setDisplayHomeAsUpEnabled(!mFromMainActivity);
        getSupportActionBar().setHomeButtonEnabled(!mFromMainActivity);

        String username = StateManager.getUsername(this);
        // The in-layout add button and the toolbar add item both open the add-event screen; only
        // the metric type differs ("addevent" here, "plus" in the menu).
        mAddEventButton.setData(getString(R.string.add_event), getResources().getColor(R.color.material_color_primary), new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                trackAddEventButton("addevent");
                launchAddEventScreen();
            }
        });

        // Guest mode shows a fixed label instead of the stored username.
        if (StateManager.isGuestMode(this)) {
            mSignedInAsTextView.setText(getString(R.string.signed_in_as_a_guest));
        } else {
            mSignedInAsTextView.setText(getString(R.string.signed_in_as, username));
        }
        EventConfigManager eventConfigManager = EventConfigManager.getInstance(this);
        mCurrentlySelectedEvent = eventConfigManager.getEventConfig();
        // Sends a CANCEL action to the agenda alarm service; fetchDataDump later sends CREATE or
        // CANCEL once the new event's config is known.
        Intent intent = AgendaAlarmService.createIntent(getApplicationContext(), "CANCEL");
        getApplicationContext().startService(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        // The logout item appears only once the user context cache is initialized; the add item
        // depends on a non-blank add-event URL resource.
        if (UserContextCacheImpl.getInstance().isInitialized()) {
            inflater.inflate(R.menu.logout_menu, menu);
        }

        if (hasAddEventOption()) {
            inflater.inflate(R.menu.add_menu, menu);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up and back both go through goBack, which sets RESULT_CANCELED and finishes.
            goBack();
        } else if (item.getItemId() == R.id.menu_logout) {
            MetricBuilder.create().setMetricType("action")
                    .setIdentifier("logoutButton")
                    .addMetadata("View", "eventPicker")
                    .track();
            new LogoutAlertDialog(this).show();
        } else if (item.getItemId() == R.id.menu_add) {
            trackAddEventButton("plus");
            launchAddEventScreen();
        }
        // Every branch falls through to the superclass, so the handled items are still passed on
        // and its return value is used.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        goBack();
        // goBack has already called finish, so the superclass call follows a finishing activity.
        super.onBackPressed();
    }

    @Override
    public void onConfigDownloadSuccess() {
        setProgress(ProgressStep.ASSET_DOWNLOAD_COMPLETE);
        // setProgress has just ensured the dialog exists, so the field is non-null here; the brand
        // color is read after the downloaded config is in place.
        mEventPickerDialogFragment.setBrandColor(UIUtils.getPrimaryColor(this));
        fetchDataDump();
    }

    @Override
    public void onConfigDownloadProgress(int progress) {
        // Maps download progress onto the 30..80 band with integer division: a reported 45 gives
        // 45 / 2 = 22, so 30 + 22 = 52; a reported 100 gives 80, matching ASSET_DOWNLOAD_COMPLETE.
        setProgress(ProgressStep.LINK_USER_COMPLETE.progress + (progress / 2));
    }

    @Override
    public void onConfigDownloadError() {
        // On a config error the dialog is dismissed and the flow stops there, signed out of the
        // event. The activity stays open so another event can be picked.
        dismissProgressIndicatorFragment();
        WelreTorApplication.getInstance().setLoggedOut(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        LoginFlowMetricsTracker loginFlowMetricsTracker = LoginFlowMetricsTracker.getLoginFlowMetricsTracker(getApplicationContext());
        // The flags are read before getEvents and saved back right after it, so the tracker keeps
        // them while the asynchronous request and a possible auto-selection run.
        mInitialLogin = loginFlowMetricsTracker.getInitialLogin();
        mIsPasswordActivityCalled = loginFlowMetricsTracker.getEnterPasswordActivityCalled();

        getEvents();
        loginFlowMetricsTracker.setInitialLogin(mInitialLogin);
        loginFlowMetricsTracker.setEnterPasswordActivityCalled(mIsPasswordActivityCalled);
        loginFlowMetricsTracker.save(getApplicationContext(), loginFlowMetricsTracker);
        // Logs the login-success checkpoint on each resume, using the flags just stored.
        trackEventPickerMetric();
        mMetricSessionHandler.onAppReturnedToForeground();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The metric session is only moved to background when the whole app leaves the foreground,
        // not when another screen of the app covers this one.
        if(Utils.isApplicationBroughtToBackground()){
            mMetricSessionHandler.onAppInBackGround();
        }
    }

    private void setProgress(ProgressStep progressStep) {
        // Passing null attaches no visibility listener; with a dialog already shown the call just
        // reuses it, otherwise a fresh dialog is shown first.
        ensureFragment(null);
        mEventPickerDialogFragment.setProgress(progressStep.progress, progressStep.progressIcon);
    }

    private void dismissProgressIndicatorFragment() {
        // Dismissing only when added avoids acting on a dialog that was never shown or is already
        // gone; state loss is allowed because callbacks can arrive after the activity saved its
        // state.
        if(mEventPickerDialogFragment != null && mEventPickerDialogFragment.isAdded()) {
            mEventPickerDialogFragment.dismissAllowingStateLoss();
        }
    }

    private void ensureFragment(EventPickerDialogFragment.EventPickerDialogVisibilityListener eventPickerDialogVisibilityListener) {

        // A new dialog is made only when none is showing, so the listener argument is used only by
        // the call that creates it; later calls keep the existing dialog and ignore their
        // argument.
        if (mEventPickerDialogFragment == null || !mEventPickerDialogFragment.isAdded()) {
            mEventPickerDialogFragment = new EventPickerDialogFragment();
            mEventPickerDialogFragment.setEventPickerDialogVisibilityListener(eventPickerDialogVisibilityListener);
            mEventPickerDialogFragment.show(getSupportFragmentManager(), EVENT_PICKER_DIALOG_TAG);
            // When the dialog's progress animation completes (after the COMPLETE step) it is
            // dismissed and the picker finishes, returning the result set in fetchDataDump.
            mEventPickerDialogFragment.setAnimationCompletedListener(new FabProgressIndicatorView.AnimationCompleteListener() {
                @Override
                public void onAnimationCompleted() {
                    dismissProgressIndicatorFragment();
                    SignInEventPickerActivity.this.finish();
                }
            });
        }
    }

    private void setProgress(float progress){
        ensureFragment(null);
        mEventPickerDialogFragment.setProgress(progress);
    }

    /**
     * Number of events across both sections, excluding header and spacer rows; reported as Count
     * in the event-select metric.
     */
    private int mTotalEvents;

    private void goBack() {
        setResult(RESULT_CANCELED);
        finish();

        // The slide animation applies only when the picker came from the main activity; otherwise
        // the default transition is used.
        if (mFromMainActivity)
            overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
    }

    private void getEvents() {
        // The callback shows a progress dialog with the fetching-events text while the list
        // request runs.
        ServerApi.listApplicationsV2(new NetworkRequestProgressDialogCallback<List<Admin>>(this, R.string.fetching_events_) {

            @Override
            public void onResult(ApiResponse<List<Admin>> result) {
                List<Admin> apps = result.getValue();
                // A null list leaves the screen unchanged and logs no view metric.
                if (apps != null) {
                    // Sorting before the split keeps each section in start-date order.
                    Admin.sortEventsByStartDate(apps);

                    List<Admin> upcomingEvents = new ArrayList<Admin>();
                    List<Admin> pastEvents = new ArrayList<Admin>();

                    Date endDate;
                    for (Admin app : apps) {
                        endDate = app.getEndDate();

                        // An event counts as past only one day after its end date
                        if (endDate != null) {
                            Calendar cal = Calendar.getInstance();
                            cal.setTime(endDate);
                            cal.add(Calendar.DATE, 1);
                            endDate = cal.getTime();
                        }

                        // Events without an end date are always treated as upcoming.
                        if (endDate == null || !DateUtils.isInPast(endDate)) {
                            upcomingEvents.add(app);
                        } else {
                            pastEvents.add(app);
                        }

                    }


                    EventListAdapter adapter = new EventListAdapter(SignInEventPickerActivity.this, upcomingEvents, pastEvents);

                    mTotalEvents = upcomingEvents.size() + pastEvents.size();

                    mEventsList.setAdapter(adapter);
                    mEventsList.setVisibility(View.VISIBLE);
                    // The list is shown by default; the add-event layout replaces it only when
                    // there are no events and the add option exists.
                    mAddEventLayout.setVisibility(View.GONE);

                    if (apps.isEmpty() && hasAddEventOption()) {
                        mEventsList.setVisibility(View.GONE);
                        mAddEventLayout.setVisibility(View.VISIBLE);
                    } else if (apps.size() == 1 && !mFromMainActivity) {
                        selectEvent(apps.get(0));
                    }

                    // Sends "empty" as the view type when no events came back, otherwise a null
                    // type.
                    trackView(apps.isEmpty());
                }
            }

            @Override
            public void onError(ResponseException ex) {
            }
        });
    }

    private void selectEvent(final Admin event) {
        // The chain waits until the dialog reports it is visible, so the first progress update and
        // cleanup run on a shown dialog.
        ensureFragment(new EventPickerDialogFragment.EventPickerDialogVisibilityListener() {
            @Override
            public void onEventPickerDialogVisible() {
                setProgress(ProgressStep.START);
                cleanData(event);
            }
        });
    }

    private void cleanData(final Admin event) {
        OldEventPlumber cleaner = new OldEventPlumber(this, new OldEventPlumber.EventCleanerListener() {

            @Override
            public void onCleaningComplete() {
                // Skips the rest of the chain if the user left the picker while cleanup ran.
                if (!SignInEventPickerActivity.this.isFinishing()) {
                    // Continues on the UI thread, so the dialog update and the next request run
                    // there whichever thread reports completion.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            LoginFlowMetricsTracker loginFlowMetricsTracker = LoginFlowMetricsTracker.getLoginFlowMetricsTracker(getApplicationContext());
                            // Writes back the flags captured in onResume before the user is linked
                            // and the stored state is cleared.
                            loginFlowMetricsTracker.setInitialLogin(mInitialLogin);
                            loginFlowMetricsTracker.setEnterPasswordActivityCalled(mIsPasswordActivityCalled);
                            loginFlowMetricsTracker.save(getApplicationContext(), loginFlowMetricsTracker);
                            setProgress(ProgressStep.OLD_CLEANUP_COMPLETE);
                            // The listener given here is called by downloadConfig after the config
                            // step has been started; it cancels agenda alarms again.
                            linkUser(event, new ApiCallerListener() {

                                @Override
                                public void onSuccess() {
                                    Intent intent = AgendaAlarmService.createIntent(SignInEventPickerActivity.this, "CANCEL");
                                    startService(intent);
                                }
                            });
                        }
                    });
                }
            }
        });
        // Starts cleanup; everything after it runs from onCleaningComplete.
        cleaner.clean();
    }

    private void linkUser(final Admin event, final ApiCallerListener listener) {
        ServerApi.linkUser(event.getId(), new NetworkRequestFabIndicatorCallback<List<User>>(this) {

            @Override
            public void onResult(ApiResponse<List<User>> result) {
                //end the previous session when user logs in again
                mMetricSessionHandler.endSession(false);
                // Only the first user in the returned list is used.
                User user = result.getValue().get(0);

                String passwordToken = user.getPasswordToken();

                // Stored preferences are cleared before the new event, password token and login
                // are saved, so those values survive the clear.
                StateManager.clearSharedPref(SignInEventPickerActivity.this, true);
                StateManager.setCurrentEvent(SignInEventPickerActivity.this, event);
                registerForPushNotification();

                StateManager.keepPasswordToken(SignInEventPickerActivity.this, passwordToken);

                // Marks the app as logged in with this user and token before the application is
                // re-initialized below.
                WelreTorApplication.getInstance().setLoggedIn(SignInEventPickerActivity.this, user, user.getPasswordToken());

                WelreTorApplication application = (WelreTorApplication) getApplication();

                // The event-changed flag is held true only for the duration of initialize and
                // reset right after.
                application.setEventChanged(true);
                application.initialize();
                application.setEventChanged(false);

                // Continues the chain with user settings; syncLeads and the metric session start
                // run without waiting for it.
                getUserSettings(listener);

                WelreTorApplication.getInstance().syncLeads();

                //start metric session
                mMetricSessionHandler.startSession();

                //Initializing support app helper
                new SupportAppHelper(getApplicationContext());
            }

            @Override
            public void onError(ResponseException ex) {
                // Do nothing
            }
        });
    }

    private void getUserSettings(final ApiCallerListener listener) {
        ServerApi.getCurrentUserSettings(new NetworkRequestFabIndicatorCallback<CurrentUserSettings>(this) {

            @Override
            public void onResult(ApiResponse<CurrentUserSettings> result) {
                CurrentUserSettings settings = result.getValue();
                // Settings are stored before progress moves on and config download starts, so
                // later steps can read them.
                StateManager.keepUserSettings(SignInEventPickerActivity.this, settings);
                setProgress(ProgressStep.LINK_USER_COMPLETE);
                downloadConfig(listener);
            }

            @Override
            public void onError(ResponseException ex) {
                //Do nothing
            }
        });
    }

    private void downloadConfig(final ApiCallerListener listener) {
        // When no download is needed, the chain goes straight on as after a download. The
        // listener below is called either way, right after the download is started rather than
        // when it finishes.
        if (ConfigAndAssetsDownloader.shouldDownloadConfig(this)) {
            // The activity itself is the download listener, so onConfigDownloadProgress,
            // onConfigDownloadSuccess and onConfigDownloadError drive the next steps.
            ConfigAndAssetsDownloader.downloadConfig(this, this);
        } else {
            onConfigDownloadSuccess();
        }

        if (null != listener) {
            listener.onSuccess();
        }
    }

    private void fetchDataDump() {
        // Skips the dumps if the activity is already finishing.
        if (!isFinishing()) {
            DataDumpFetcher.fetchDump(new SyncStatusUpdaterFragment.OnFinishedCallback() {

                @Override
                public void onSuccess(Bundle resultData) {
                    // The user dump is only requested after the data dump succeeds, so the two run
                    // one after the other.
                    UserDumpFetcher.fetchDump(new SyncStatusUpdaterFragment.OnFinishedCallback() {

                        @Override
                        public void onError(Bundle resultData) {
                            Toast.makeText(SignInEventPickerActivity.this, R.string.error_downloading_user_data, Toast.LENGTH_SHORT).show();
                            dismissProgressIndicatorFragment();
                            // Same failure handling as a data dump error: short toast, dialog
                            // dismissed, logged-out state set, picker left open.
                            WelreTorApplication.getInstance().setLoggedOut(false);
                        }

                        @Override
                        public void onRunning() {
                            // Do nothing
                        }

                        @Override
                        public void onSuccess(Bundle resultData) {
                            LoginFlowMetricsTracker loginFlowMetricsTracker = LoginFlowMetricsTracker.getLoginFlowMetricsTracker(getApplicationContext());
                            loginFlowMetricsTracker.setInitialLogin(mInitialLogin);
                            loginFlowMetricsTracker.setEnterPasswordActivityCalled(mIsPasswordActivityCalled);
                            loginFlowMetricsTracker.save(getApplicationContext(), loginFlowMetricsTracker);
                            trackEventSelectionMetric();
                            // RESULT_OK is set before COMPLETE so it is the result when the
                            // completion animation finishes the activity.
                            setResult(RESULT_OK);
                            //start the Beacon Service immediately, if necessary
                            startService(new Intent(getApplicationContext(), BeaconService.class));

                            //update the userdump
                            UsersInAppFetcher.fetchDump();

                            // Session notification alarms are created only when the cloud config
                            // enables them; otherwise pending alarms are cancelled.
                            Intent intent = AgendaAlarmService.createIntent(getApplicationContext(),
                                    CloudConfigFileManager.isSettingEnabled(getApplicationContext(), CloudConfigSetting.SESSION_NOTIFICATIONS_ENABLED) ? "CREATE" : "CANCEL");
                            getApplicationContext().startService(intent);
                            // Setting COMPLETE lets the dialog run the animation whose listener
                            // dismisses it and finishes the activity.
                            setProgress(ProgressStep.COMPLETE);
                        }
                    });
                }

                @Override
                public void onRunning() {
                    // Do nothing
                }

                @Override
                public void onError(Bundle resultData) {
                    Toast.makeText(SignInEventPickerActivity.this, R.string.error_downloading_data, Toast.LENGTH_SHORT).show();
                    dismissProgressIndicatorFragment();
                    WelreTorApplication.getInstance().setLoggedOut(false);
                }
            });
        }
    }

    private void registerForPushNotification() {
        // Check device for Play Services APK.
        if (GcmUtils.checkPlayServices(this)) {
            GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
            String regId = StateManager.getPushRegistrationId(getApplicationContext());

            if (StringUtils.isEmpty(regId)) {
                GcmUtils.registerInBackground(gcm);
            }
        }
    }

    private Map<String, Object> makeActionMetadataMap(){
        Map<String, Object> metadataMap = new HashMap<>();
        metadataMap.put("View", "eventPicker");
        return metadataMap;
    }

    //returns the visibility of AddEventOption in navbar
    private boolean hasAddEventOption() {
        // With a single argument this is true only when the add-event URL resource is not blank;
        // the result drives both the menu item and the empty-list layout.
        return StringUtils.isNoneBlank(getString(R.string.add_event_flow_url));
    }

    /**
     * it will start add event screen
     */
    private void launchAddEventScreen(){
        // Opens the web OAuth screen in add-event mode without finishing the picker, so onResume
        // reloads the list on return.
        Intent intent = WebOAuthActivity.createIntent(this, WebOAuthActivity.MODE_ADD_EVENT);
        startActivity(intent);
    }

    //Metrics call for the screen
    private void trackView(boolean isEventListEmpty) {
        MetricBuilder.create().setMetricType("view")
                .setIdentifier("eventPicker")
                .addMetadata("Type",
                        isEventListEmpty ? "empty" : null)
                .track();
    }

    /**
     * buttonType tells which control was used: "addevent" for the in-layout button, "plus" for the
     * toolbar item.
     */
    private void trackAddEventButton(String buttonType) {
        MetricBuilder.create().setMetricType("action")
                .setIdentifier("addEventButton")
                .addMetadata("Type", buttonType)
                .track();
    }

    private void trackEventPickerMetric() {

        Context context = getApplicationContext();
        LoginFlowMetricsTracker loginFlowMetricsTracker = LoginFlowMetricsTracker.getLoginFlowMetricsTracker(context);

        boolean isEnterPasswordActivityCalled = loginFlowMetricsTracker.getEnterPasswordActivityCalled();
        boolean isInitialLogin = loginFlowMetricsTracker.getInitialLogin();
        boolean isEnterEmailActivityCalled = loginFlowMetricsTracker.getEnterEmailActivityCalled();
        boolean isSSOLoginSuccess = loginFlowMetricsTracker.getSSOLoginSuccess();

        String eventRegType = null;

        // The registration type is only set on an initial login: "closed" when the password screen
        // was shown, "open" otherwise; on later logins it stays null.
        if (isInitialLogin) {
            if (isEnterPasswordActivityCalled)
                eventRegType = "closed";
            else
                eventRegType = "open";
        }

        MetricBuilder metricBuilder = MetricBuilder.create()
                .setMetricType("checkpoint");

        // Open registration names the checkpoint by whether the email screen was used and also
        // records the type and the stored username.
        if ("open".equals(eventRegType)) {
            metricBuilder.setIdentifier(
                    isEnterEmailActivityCalled ? "enterEmailLoginSuccess"
                            : "accountPickerLoginSuccess")
                    .addMetadata("InitialLogin", isInitialLogin)
                    .addMetadata("EventRegType", eventRegType)
                    .addMetadata("EmailAddress",
                            StateManager.getUsername(this));

        } else if ("closed"
                .equals(eventRegType)) {

            // The closed and null branches build the same metric: web login success when SSO
            // succeeded, password login success otherwise.
            metricBuilder.setIdentifier(isSSOLoginSuccess ?
                            "webLoginSuccess" :
                            "enterPasswordLoginSuccess")
                    .addMetadata("InitialLogin",isInitialLogin);
        } else {
            metricBuilder.setIdentifier(isSSOLoginSuccess ?
                            "webLoginSuccess" :
                            "enterPasswordLoginSuccess")
                    .addMetadata("InitialLogin",isInitialLogin);

        }
        metricBuilder.track();
    }

    private void trackEventSelectionMetric() {
        boolean isInitialLogin = LoginFlowMetricsTracker.getLoginFlowMetricsTracker(
                getApplicationContext()).getInitialLogin();

        MetricBuilder.create()
                .setMetricType("checkpoint")
                .setIdentifier("eventPickerLoginSuccess")
                .addMetadata("InitialLogin", isInitialLogin)
                .track();
    }

    /**
     * Flattens both event sections into one list of String header rows and Admin event rows, with
     * its own count and two view types.
     */
    private class EventListAdapter extends ArrayAdapter<Admin> {

        private static final int VIEW_TYPE_HEADER = 0;
        private static final int VIEW_TYPE_EVENT = 1;

        /**
         * Mixed list backing the adapter; a String entry is a header or spacer row, an Admin entry
         * is an event row.
         */
        private List<Object> mObjects;
        private Context mContext;

        public EventListAdapter(Context context, List<Admin> upcomingEvents, List<Admin> pastEvents) {
            // No items are passed to the superclass; getCount and getView read mObjects instead.
            super(context, 0);
            mContext = context;
            mObjects = new ArrayList<Object>();
            createEventList(upcomingEvents, pastEvents);

        }

        @Override
        public int getCount() {
            return mObjects.size();
        }

        @Override
        public int getViewTypeCount() {
            // Two view types make the list recycle header views only into header rows and event
            // views only into event rows, so the casts in the view methods hold.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            Object obj = mObjects.get(position);
            return (obj instanceof String) ? VIEW_TYPE_HEADER : VIEW_TYPE_EVENT;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return (getItemViewType(position) == VIEW_TYPE_HEADER ?
                    getHeaderView(position, convertView) :
                    getEventView(position, convertView));
        }

        private void createEventList(List<Admin> upcomingEvents, List<Admin> pastEvents) {
            if (upcomingEvents != null && !upcomingEvents.isEmpty()) {
                String categoryUpcomingTitle = getContext().getString(R.string.upcoming_events);
                // Example: two upcoming and one past event give ["Upcoming", A, B, "", "Past", C],
                // six rows in total.
                mObjects.add(categoryUpcomingTitle);
                mObjects.addAll(upcomingEvents);
                // The empty String is a spacer row after the upcoming section; it is rendered by
                // the header view as blank text.
                mObjects.add("");
            }

            // Only add past events section if there are events to show
            if (pastEvents != null && !pastEvents.isEmpty()) {
                String categoryPastTitle = getContext().getString(R.string.past_events);
                mObjects.add(categoryPastTitle);
                mObjects.addAll(pastEvents);
            }
        }

        private View getHeaderView(int position, View convertView) {
            View view = convertView;
            if (view == null) {
                LayoutInflater inflater = LayoutInflater.from(mContext);
                view = inflater.inflate(R.layout.signin_event_list_header, null);
            }
            String text = (String) mObjects.get(position);
            // The header layout is used directly as the TextView.
            TextView categoryTextView = (TextView) view;
            categoryTextView.setText(text);
            // Consuming every touch makes header and spacer rows inert, so they do not react like
            // event rows.
            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });
            return view;
        }

        private View getEventView(final int position, View convertView) {
            View view = convertView;
            if (view == null) {
                LayoutInflater inflater = LayoutInflater.from(mContext);
                view = inflater.inflate(R.layout.signin_event_listitem, null);

            }

            // The first event after a header gets the top-border background and the rest get the
            // middle/bottom one, so each section draws as one bordered group.
            if (position == 0 || getItemViewType(position - 1) == VIEW_TYPE_HEADER) {
                view.setBackgroundResource(R.drawable.v3_button_with_border_top);
            } else {
                view.setBackgroundResource(R.drawable.v3_button_with_border_middle_bottom);
            }

            final Admin event = (Admin) mObjects.get(position);
            View selector = view.findViewById(R.id.signin_current_event_indicator_view);
            // Only the row matching the event loaded in onCreate shows the indicator, tinted with
            // the primary color; the others keep their space but hide it.
            if (event.getId().equals(mCurrentlySelectedEvent.getId())) {
                selector.setVisibility(View.VISIBLE);
                selector.setBackgroundColor(UIUtils.getPrimaryColor(mContext));
            } else {
                selector.setVisibility(View.INVISIBLE);
            }

            TextView eventName = (TextView) view.findViewById(R.id.signin_event_name);
            eventName.setText(event.getName());

            TextView eventTime = (TextView) view.findViewById(R.id.signin_event_time);
            // The date range is shown only when both dates exist; otherwise the text is cleared so
            // a recycled view does not keep an old value.
            if (event.getStartDate() != null && event.getEndDate() != null) {
                String eventDatePeriod = DateUtils.getEventPeriod(event.getStartDate(), event.getEndDate());
                eventTime.setText(eventDatePeriod);
            } else {
                eventTime.setText("");
            }

            TextView eventLocation = (TextView) view.findViewById(R.id.signin_event_location);
            eventLocation.setText(event.getDescription());

            ImageView imageView = (ImageView) view.findViewById(R.id.signin_event_image);

            // Loads the event icon scaled to fit the view, falling back to the app icon on a load
            // error.
            Picasso.with(getApplicationContext())
                    .load(event.getIcon())
                    .error(R.drawable.icon)
                    .fit()
                    .centerInside()
                    .into(imageView);


            view.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Index is the adapter position, which counts header rows; in the six-row
                    // example above, C reports 5 while Count reports 3.
                    MetricBuilder metricBuilder = MetricBuilder.create()
                            .setMetricType("action")
                            .setIdentifier("eventSelectButton")
                            .addMetadata("View",
                                "eventPicker")
                            .addMetadata("Index",position)
                            .addMetadata("Count", mTotalEvents);

                    String eventType = (event.getEndDate() == null || !DateUtils.isInPast(event.getEndDate())) ?
                        "upcoming" :
                        "past";

                    metricBuilder.addMetadata("Type",eventType).track();

                    // Tapping any event row starts the selection chain, including for the event
                    // that is already current.
                    selectEvent(event);
                }
            });
            return view;
        }
    }

    /**
     * Callback passed through linkUser and getUserSettings to downloadConfig, which calls
     * onSuccess once the config step has been started.
     */
    private interface ApiCallerListener {
        void onSuccess();
    }
}
