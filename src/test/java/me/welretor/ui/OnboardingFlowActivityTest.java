package me.welretor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import backend.BackendServer;
import me.welretor.EventConfigManager;
import me.welretor.LoginFlowMetricsTracker;
import me.welretor.R;
import me.welretor.SignInChooseAccountActivity;
import me.welretor.SignInEventPickerActivity;
import me.welretor.SigninEnterEmailActivity;
import me.welretor.SigninEnterPasswordActivity;
import me.welretor.StateManager;
import me.welretor.TestBackend;
import me.welretor.WebOAuthActivity;
import me.welretor.WebPages;
import me.welretor.WelreTorApplication;
import me.welretor.db.tables.ItemTable;
import me.welretor.model.Admin;
import me.welretor.model.GlobalUser;
import me.welretor.model.User;
import me.welretor.ui.linkedinprofileimporter.CreateProfileActivity;
import me.welretor.ui.linkedinprofileimporter.LinkedInProfileActivity;

@RunWith(RobolectricTestRunner.class)
public class OnboardingFlowActivityTest {

    private final WelreTorApplication app = WelreTorApplication.getInstance();
    private BackendServer server;
    /**
     * Kept so that launch and tearDown can destroy the flow; every test here calls launch, so it
     * is set by the time tearDown runs.
     */
    private ActivityController<OnboardingFlowActivity> controller;
    private OnboardingFlowActivity flow;

    /** The launcher in a build that turns one more bool setting on. */
    public static class FlaggedFlow extends OnboardingFlowActivity {
        /**
         * Static because Robolectric creates the activity itself; launch sets it before building.
         * 0 means no extra flag, and launch then builds the manifest's class instead.
         */
        static int flag;
        private Resources resources;

        @Override
        public Resources getResources() {
            // Wraps the real Resources once per activity; only getBoolean changes, answering true
            // for the flagged id and deferring to the real value for any other id.
            if (resources == null) {
                Resources base = super.getResources();
                resources = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
                    @Override
                    public boolean getBoolean(int id) {
                        return id == flag || super.getBoolean(id);
                    }
                };
            }
            return resources;
        }
    }

    /**
     * Lets the tests pass lambdas that throw checked exceptions, such as TestBackend::tapUp, as
     * the way to play a screen.
     */
    private interface Step {
        void on(Activity screen) throws Exception;
    }

    @Before
    public void setUp() throws Exception {
        server = TestBackend.start();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        server.stop();
    }

    /** Starts the app as Android does: the Application is up, then the manifest's launcher intent. */
    @SuppressWarnings("unchecked")
    private void launch(int flag) {
        // Destroying the previous flow first lets one test launch twice, for example once without
        // a flag and once with sso_login_enabled.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        FlaggedFlow.flag = flag;
        // The same launcher intent is used either way, so only the activity class changes between
        // a flagged and an unflagged launch.
        Class<OnboardingFlowActivity> type = (Class<OnboardingFlowActivity>) (flag == 0 ? shadowOf(launcher).getIntentClass() : FlaggedFlow.class);
        controller = Robolectric.buildActivity(type, launcher).setup();
        flow = controller.get();
    }

    /** The screen the flow starts next, which must be the given one. */
    private IntentForResult expect(Class<?> screen) throws Exception {
        // peek waits without consuming the start; get then consumes it, so the next expect sees
        // the screen started after this one.
        TestBackend.waitUntil(() -> shadowOf(flow).peekNextStartedActivityForResult() != null);
        IntentForResult started = shadowOf(flow).getNextStartedActivityForResult();
        assertEquals(screen.getName(), started.intent.getComponent().getClassName());
        return started;
    }

    @SuppressWarnings("unchecked")
    private static Activity open(Intent intent) {
        return Robolectric.buildActivity((Class<Activity>) shadowOf(intent).getIntentClass(), intent).setup().get();
    }

    /** Plays the started screen until it finishes and hands its result to the flow. */
    private void complete(IntentForResult started, Step step) throws Exception {
        Activity screen = open(started.intent);
        step.on(screen);
        // Each poll moves the main looper 100 ms forward, so a screen that finishes after a delay
        // still finishes within the wait.
        TestBackend.waitUntil(() -> {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            return screen.isFinishing();
        });
        // Delivers the screen's result code and data to the flow as if the screen had returned to
        // it.
        shadowOf(flow).receiveResult(started.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    private void back(IntentForResult started) {
        // Stands for the user pressing back on the started screen: RESULT_CANCELED with no data.
        shadowOf(flow).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
    }

    private static void submit(Activity screen, String text) {
        ((EditText) screen.findViewById(R.id.signin_input)).setText(text);
        screen.findViewById(R.id.signin_continue).performClick();
    }

    private JsonObject ada() {
        return server.getState().getAsJsonArray("Users").get(0).getAsJsonObject();
    }

    /** Signs Ada in to the seed's event, or to its other event, with her profile set up or not. */
    private void signIn(boolean otherEvent, boolean profileSetUp) throws Exception {
        TestBackend.signIn("101", "Ada", "token-ada");
        if (otherEvent) {
            // Replaces the event TestBackend.signIn took from the seed's Event with the first
            // entry of its Events array.
            StateManager.setCurrentEvent(app, TestBackend.fromServer(server.getState().getAsJsonArray("Events").get(0), Admin.class));
        }
        ada().addProperty("IsProfileSetup", profileSetUp);
        app.setLoggedIn(app, TestBackend.fromServer(ada(), User.class), "token-ada");
    }

    @Test
    public void freshInstallAsksForTheEmailOrSSOAndCancellingClosesTheFlow() throws Exception {
        launch(0);
        back(expect(SigninEnterEmailActivity.class));
        assertTrue(flow.isFinishing());

        // With sso_login_enabled turned on, SSOLoginActivity replaces the email screen as the
        // first screen.
        launch(R.bool.sso_login_enabled);
        back(expect(SSOLoginActivity.class));
        assertTrue(flow.isFinishing());
    }

    @Test
    public void accountChooserKeepsTheChosenEmailForThePasswordScreen() throws Exception {
        AccountManager accounts = AccountManager.get(app);
        shadowOf(accounts).addAccount(new Account("ada@example.com", "com.google"));
        shadowOf(accounts).addAccount(new Account("ada_l", "com.twitter"));
        launch(R.bool.account_chooser_enabled);
        complete(expect(SignInChooseAccountActivity.class), screen -> {
            ListView list = (ListView) screen.findViewById(R.id.signin_account_list);
            shadowOf(list).populateItems();
            // Two accounts are added but one row is expected, so the com.twitter account must be
            // left out of the chooser.
            assertEquals(1, list.getChildCount());
            shadowOf(list).performItemClick(0);
        });
        assertEquals("ada@example.com", StateManager.getUsername(app));
        expect(SigninEnterPasswordActivity.class);
    }

    @Test
    public void wrongPasswordStaysAndBackReturnsToSignIn() throws Exception {
        StateManager.keepUsername(app, "ada@example.com");
        launch(0);
        IntentForResult started = expect(SigninEnterPasswordActivity.class);
        Activity password = open(started.intent);
        submit(password, "wrong");
        // A wrong password shows the toast and keeps the password screen open without storing a
        // global user.
        TestBackend.waitUntil(() -> ShadowToast.shownToastCount() == 1);
        assertEquals(app.getString(R.string.wrong_password), ShadowToast.getTextOfLatestToast());
        assertFalse(password.isFinishing());
        assertNull(StateManager.getGlobalUser(app));

        back(started);
        expect(SigninEnterEmailActivity.class);
    }

    @Test
    public void accountWithoutAnEventChoosesOneAndBackReturnsToSignIn() throws Exception {
        // An account signed in with no event makes the event picker the first screen; cancelling
        // it goes back to the email screen.
        StateManager.setGlobalUser(app, new GlobalUser());
        launch(0);
        back(expect(SignInEventPickerActivity.class));
        expect(SigninEnterEmailActivity.class);
    }

    @Test
    public void missingConfigIsDownloadedBehindTheDialogThenTheMainScreenOpens() throws Exception {
        signIn(false, true);
        launch(0);
        // The dialog shows while the config downloads; once MainActivity starts it is dismissed
        // and a service is started with the CREATE action.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        expect(MainActivity.class);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(flow.isFinishing());
        assertEquals("CREATE", shadowOf(app).getNextStartedService().getStringExtra("action"));
    }

    @Test
    public void configThatNeverLoadsLogsOutAndRestartsAfterFiveTries() throws Exception {
        server.getState().getAsJsonObject("Event").remove("Config");
        signIn(false, true);
        launch(0);
        // the downloader reports success while the config is still missing: four more tries, then none
        for (int report = 1; report <= 5; report++) {
            flow.onConfigDownloadSuccess();
        }
        assertEquals(app.getString(R.string.unknown_error_message), ShadowToast.getTextOfLatestToast());
        Intent restart = expect(OnboardingFlowActivity.class).intent;
        // assertEquals on the whole flag set means the restart carries FLAG_ACTIVITY_CLEAR_TOP and
        // no other flag.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, restart.getFlags());
        assertTrue(flow.isFinishing());
        assertNull(StateManager.getUsername(app));
        // After giving up, the flow has logged out: the kept username is gone and the event config
        // is back to an empty id.
        assertEquals("", EventConfigManager.getInstance(app).getEventConfig().getId());
    }

    @Test
    public void aFailedConfigDownloadClosesTheFlowWithAnError() throws Exception {
        signIn(false, true);
        // Stopping the server before launch makes the config download fail; evt-1 stays as the
        // current config.
        server.stop();
        launch(0);
        TestBackend.waitUntil(flow::isFinishing);
        assertEquals(app.getString(R.string.unknown_error_message), ShadowToast.getTextOfLatestToast());
        assertEquals("evt-1", EventConfigManager.getInstance(app).getEventConfig().getId());
        // Restarted so that tearDown has a running server to stop.
        server = TestBackend.start();
    }

    @Test
    public void profileFormByTheConfigAndBackReturnsToTheEventPicker() throws Exception {
        // Signing in to the other event with no profile set up starts CreateProfileActivity
        // together with a service given the CANCEL action; cancelling the form leads to the event
        // picker.
        signIn(true, false);
        launch(0);
        IntentForResult started = expect(CreateProfileActivity.class);
        assertEquals("CANCEL", shadowOf(app).getNextStartedService().getStringExtra("action"));
        back(started);
        expect(SignInEventPickerActivity.class);
    }

    @Test
    public void unknownStateWipesTheEventAndChoosesItAgain() throws Exception {
        signIn(false, true);
        launch(0);
        expect(MainActivity.class);
        // the event's user is lost while the account, the event and its data stay
        StateManager.setGlobalUser(app, new GlobalUser());
        app.getSharedPreferences("welretor_state", 0).edit().remove("user").commit();
        ContentValues session = new ContentValues();
        session.put(ItemTable.ID, "s1");
        app.getContentResolver().insert(ItemTable.CONTENT_URI, session);

        launch(0);
        expect(SignInEventPickerActivity.class);
        assertEquals(app.getString(R.string.an_unknown_error_occurred_please_log_in_again_), ShadowToast.getTextOfLatestToast());
        Cursor sessions = app.getContentResolver().query(ItemTable.CONTENT_URI, null, null, null, null);
        // The session row inserted before relaunch must be gone, and the config reset, while the
        // global user stays.
        assertEquals(0, sessions.getCount());
        sessions.close();
        assertEquals("", EventConfigManager.getInstance(app).getEventConfig().getId());
        assertTrue(StateManager.getGlobalUser(app) != null);
    }

    @Test
    public void anotherEmailAfterBackingOutOfTheEventPickerSignsThatAccountIn() throws Exception {
        launch(0);
        complete(expect(SigninEnterEmailActivity.class), screen -> submit(screen, "ada@example.com"));
        complete(expect(SigninEnterPasswordActivity.class), screen -> submit(screen, "engine"));
        // Tapping up on the event picker finishes it; the flow then goes back to the email screen,
        // where another account can sign in.
        complete(expect(SignInEventPickerActivity.class), TestBackend::tapUp);
        complete(expect(SigninEnterEmailActivity.class), screen -> submit(screen, "grace@example.com"));
        complete(expect(SigninEnterPasswordActivity.class), screen -> submit(screen, "cobol"));
        complete(expect(SignInEventPickerActivity.class), screen -> {
            assertEquals("Signed in as grace@example.com", ((TextView) screen.findViewById(R.id.signin_signed_in_as)).getText().toString());
            ListView events = (ListView) screen.findViewById(R.id.signin_event_list);
            // The list fills asynchronously, and row 1 is the one tapped, so at least two rows
            // must exist first.
            TestBackend.waitUntil(() -> events.getChildCount() > 1);
            events.getChildAt(1).performClick();
        });
        assertEquals("Grace", StateManager.getUser(app).getFirstName());
    }

    @Test
    public void firstStartRunsFromTheEmailToTheMainScreen() throws Exception {
        launch(0);
        complete(expect(SigninEnterEmailActivity.class), screen -> submit(screen, "ada@example.com"));
        // The metrics tracker records that the email screen was reached.
        assertTrue(LoginFlowMetricsTracker.getLoginFlowMetricsTracker(app).getEnterEmailActivityCalled());
        complete(expect(SigninEnterPasswordActivity.class), screen -> submit(screen, "engine"));
        complete(expect(SignInEventPickerActivity.class), screen -> {
            ListView events = (ListView) screen.findViewById(R.id.signin_event_list);
            TestBackend.waitUntil(() -> events.getChildCount() > 1);
            events.getChildAt(1).performClick();
        });
        complete(expect(LinkedInProfileActivity.class), screen -> {
            // The import button starts WebOAuthActivity for a result from the profile screen; it
            // is played with WebPages and its result is handed back to that screen before Done is
            // tapped.
            screen.findViewById(R.id.profile_linkedin_import).performClick();
            Intent web = shadowOf(screen).getNextStartedActivityForResult().intent;
            WebOAuthActivity linkedIn = WebPages.open(web);
            WebPages.loaded(linkedIn, WebPages.fetch(WebPages.url(linkedIn), "login=ada@example.com&password=engine"));
            TestBackend.waitUntil(linkedIn::isFinishing);
            shadowOf(screen).receiveResult(web, Activity.RESULT_OK, shadowOf(linkedIn).getResultIntent());
            TestBackend.tapButton(screen, R.id.done);
        });
        expect(MainActivity.class);
        assertTrue(StateManager.getUser(app).isProfileSetup());
        assertEquals("Analyst", ada().get("Title").getAsString());
        assertTrue(ada().get("IsProfileSetup").getAsBoolean());
    }
}
