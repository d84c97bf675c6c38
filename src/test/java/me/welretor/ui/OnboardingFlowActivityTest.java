package me.welretor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;
import me.welretor.LoginFlowMetricsTracker;
import me.welretor.R;
import me.welretor.SignInChooseAccountActivity;
import me.welretor.SigninEnterEmailActivity;
import me.welretor.SigninEnterPasswordActivity;
import me.welretor.StateManager;
import me.welretor.TestBackend;
import me.welretor.WebOAuthActivity;
import me.welretor.WebPages;
import me.welretor.WelreTorApplication;
import me.welretor.ui.linkedinprofileimporter.LinkedInProfileActivity;

@RunWith(RobolectricTestRunner.class)
public class OnboardingFlowActivityTest {

    private BackendServer server;
    private final WelreTorApplication app = WelreTorApplication.getInstance();

    @Before
    public void setUp() throws Exception {
        server = TestBackend.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @SuppressWarnings("unchecked")
    private static Activity open(Intent intent) {
        return Robolectric.buildActivity((Class<Activity>) shadowOf(intent).getIntentClass(), intent).setup().get();
    }

    /** Types into the screen's field and taps continue. */
    private static Activity submit(Activity screen, String text) {
        ((EditText) screen.findViewById(R.id.signin_input)).setText(text);
        screen.findViewById(R.id.signin_continue).performClick();
        return screen;
    }

    @Test
    public void accountChooserAndEmailScreenKeepTheUsername() throws Exception {
        AccountManager accounts = AccountManager.get(app);
        shadowOf(accounts).addAccount(new Account("ada@example.com", "com.google"));
        shadowOf(accounts).addAccount(new Account("ada_l", "com.twitter"));
        Activity chooser = open(new Intent(app, SignInChooseAccountActivity.class));
        ListView list = (ListView) chooser.findViewById(R.id.signin_account_list);
        shadowOf(list).populateItems();
        assertEquals(1, list.getChildCount());
        shadowOf(list).performItemClick(0);
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
        assertEquals("ada@example.com", StateManager.getUsername(app));

        Activity email = open(new Intent(app, SigninEnterEmailActivity.class));
        submit(email, " ");
        assertFalse(email.isFinishing());
        submit(email, "grace@example.com");
        assertEquals(Activity.RESULT_OK, shadowOf(email).getResultCode());
        assertEquals("grace@example.com", StateManager.getUsername(app));
        assertTrue(LoginFlowMetricsTracker.getLoginFlowMetricsTracker(app).getEnterEmailActivityCalled());
    }

    @Test
    public void passwordScreenSignsTheAccountIn() throws Exception {
        StateManager.keepUsername(app, "ada@example.com");
        Activity password = submit(open(new Intent(app, SigninEnterPasswordActivity.class)), "wrong");
        TestBackend.waitUntil(() -> ShadowToast.shownToastCount() == 1);
        assertEquals(app.getString(R.string.wrong_password), ShadowToast.getTextOfLatestToast());
        assertFalse(password.isFinishing());

        submit(password, "engine");
        TestBackend.waitUntil(password::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(password).getResultCode());
        String token = server.getState().getAsJsonArray("Accounts").get(0).getAsJsonObject().get("PasswordToken").getAsString();
        assertEquals(token, new com.google.gson.Gson().toJsonTree(StateManager.getGlobalUser(app)).getAsJsonObject().get("passwordToken").getAsString());
    }

    @Test
    public void linkedInImportFillsTheProfileThatSavingSetsUp() throws Exception {
        TestBackend.signIn("101", "Ada", "token-ada");
        Activity profile = open(new Intent(app, LinkedInProfileActivity.class));
        profile.findViewById(R.id.profile_linkedin_import).performClick();
        Intent started = shadowOf(profile).getNextStartedActivityForResult().intent;
        WebOAuthActivity web = WebPages.open(started);
        WebPages.loaded(web, WebPages.fetch(WebPages.url(web), "login=ada@example.com&password=engine"));
        TestBackend.waitUntil(web::isFinishing);
        shadowOf(profile).receiveResult(started, Activity.RESULT_OK, shadowOf(web).getResultIntent());
        assertEquals("Analytical Engines", ((EditText) profile.findViewById(R.id.profile_company)).getText().toString());

        TestBackend.tapMenu(profile, R.id.done);
        TestBackend.waitUntil(profile::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(profile).getResultCode());
        assertTrue(StateManager.getUser(app).isProfileSetup());
        JsonObject ada = server.getState().getAsJsonArray("Users").get(0).getAsJsonObject();
        assertEquals("Analyst", ada.get("Title").getAsString());
        assertTrue(ada.get("IsProfileSetup").getAsBoolean());
    }
}
