/*
 * Robolectric tests for the single-sign-on screen, run against a local test backend that is
 * started before each test and stopped after it. Tapping the first child of the SSO button starts
 * the web sign-in screen for a result. Each test then either walks that WebOAuthActivity through
 * its pages with the WebPages helpers or builds a result by hand. It passes the outcome back
 * through receiveResult and checks the stored username, the global user and the result code. The
 * last test checks the footer links and the pages they open.
 */
package me.welretor.ui;

import static me.welretor.WebPages.client;
import static me.welretor.WebPages.fetch;
import static me.welretor.WebPages.loaded;
import static me.welretor.WebPages.url;
import static me.welretor.WebPages.webView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;
import me.welretor.LoginFlowMetricsTracker;
import me.welretor.R;
import me.welretor.StateManager;
import me.welretor.TestBackend;
import me.welretor.WebOAuthActivity;
import me.welretor.WebPages;
import me.welretor.WelreTorApplication;

@RunWith(RobolectricTestRunner.class)
public class SSOLoginActivityTest {

    private BackendServer server;
    private SSOLoginActivity activity;

    @Before
    public void setUp() throws Exception {
        server = TestBackend.start();
        activity = Robolectric.buildActivity(SSOLoginActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Clicks the first child of the sso_button group and returns the start-for-result request this
     * produced. Tests pass its intent back into receiveResult, so the result is delivered against
     * the same request.
     */
    private IntentForResult tapContinue() {
        ((ViewGroup) activity.findViewById(R.id.sso_button)).getChildAt(0).performClick();
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    private String username() {
        // Reads the name from application-wide state, so null here means no sign-in was stored.
        return StateManager.getUsername(WelreTorApplication.getInstance());
    }

    private String globalUser() {
        // Serializes the stored global user with Gson so tests can search the JSON text for fields
        // such as passwordToken or id. A null user becomes the text "null".
        return new Gson().toJson(StateManager.getGlobalUser(activity));
    }

    @Test
    public void continueSignsInAtTheIdentityService() throws Exception {
        IntentForResult started = tapContinue();
        // The default of 0 makes the check fail when the mode extra is missing altogether.
        assertEquals(WebOAuthActivity.MODE_SSO_IS, started.intent.getIntExtra(WebOAuthActivity.INTENT_ARG_MODE, 0));
        WebOAuthActivity web = WebPages.open(started.intent);
        // the authorize URL sends the browser to the service's login page, which redirects to the app
        String login = fetch(url(web), null);
        // Follows the redirect the way the web view would: the client is first asked whether to
        // override the login URL, and then the page is reported as loaded.
        client(web).shouldOverrideUrlLoading(webView(web), login);
        loaded(web, login);
        // Posting the credentials to the login page returns the callback address the service
        // redirects to.
        String callback = fetch(login, "email=ada@example.com&password=engine");
        // a page that only names the app's callback address is no callback
        loaded(web, login + "&next=" + WebOAuthActivity.IS_ANDROID_AUTH_CALLBACK + "?code=other");
        assertFalse(web.isFinishing());
        // Only the address the service really returned completes the web screen's sign-in and sets
        // its result.
        loaded(web, callback);

        // Hands the web screen's result intent back to the sign-in screen as the answer to the
        // request that tapContinue started.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(web).getResultIntent());

        // Sign-in completes asynchronously, so the test polls until the screen finishes before
        // reading stored state.
        TestBackend.waitUntil(activity::isFinishing);
        assertEquals("ada@example.com", username());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The backend's first account holds the token it issued, and the stored global user must
        // carry that same PasswordToken.
        String token = server.getState().getAsJsonArray("Accounts").get(0).getAsJsonObject().get("PasswordToken").getAsString();
        assertTrue(globalUser().contains("\"passwordToken\":\"" + token + "\""));
    }

    @Test
    public void rejectedCodeShowsTheFailure() throws Exception {
        IntentForResult started = tapContinue();
        // A hand-built result carrying an auth code the test backend never issued, so the code
        // exchange fails.
        Intent data = new Intent().putExtra("MODE", 6).putExtra("IS_AUTH_CODE", "made-up");

        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, data);

        TestBackend.waitUntil(activity::isFinishing);
        // The failure is shown as a toast with the SSO-specific failure text, and neither a
        // username nor a global user is stored.
        assertEquals(activity.getString(R.string.authentication_failed_sso), ShadowToast.getTextOfLatestToast());
        assertNull(username());
        assertNull(StateManager.getGlobalUser(activity));
    }

    @Test
    public void ssoCallbackPageSignsTheAccountIn() throws Exception {
        IntentForResult started = tapContinue();
        // Opens the web screen directly in MODE_SSO instead of from the started intent, whose mode
        // is the identity-service one.
        WebOAuthActivity web = WebPages.open(WebOAuthActivity.createIntent(activity, WebOAuthActivity.MODE_SSO));
        assertEquals("http://localhost:8089/sso/login?bundle=me.welretor", url(web));
        String callbackUrl = "http://localhost:8089/sso/callback.aspx";
        loaded(web, "http://localhost:8089/pages/sso?next=callback.aspx");
        // A page whose next parameter only mentions callback.aspx does not trigger the
        // HTML-reading script.
        assertFalse(url(web).startsWith("javascript:"));
        loaded(web, callbackUrl);
        // Loading the callback page makes the web view run JavaScript that hands the page's HTML
        // to processSSOData.
        assertTrue(url(web).startsWith("javascript:window.HTMLOUT.processSSOData"));

        // a failed sign-in leaves token and user blank: no result yet
        web.processSSOData("<head>" + fetch(callbackUrl, "email=ada@example.com&password=wrong") + "</head>");
        assertFalse(web.isFinishing());
        // Wraps the backend's answer in a head element, the shape processSSOData is given here as
        // the callback page's HTML.
        web.processSSOData("<head>" + fetch(callbackUrl, "email=ada@example.com&password=engine") + "</head>");
        assertTrue(web.isFinishing());

        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(web).getResultIntent());

        assertTrue(activity.isFinishing());
        assertEquals("ada@example.com", username());
        assertTrue(globalUser().contains("\"id\":\"g-ada\""));
        // The metrics tracker records a successful SSO sign-in.
        assertTrue(LoginFlowMetricsTracker.getLoginFlowMetricsTracker(activity).getSSOLoginSuccess());
    }

    @Test
    public void linksOpenTheirPages() {
        assertEquals(activity.getString(R.string.sso_signin_welcome), ((TextView) activity.findViewById(R.id.signin_tv_sign_in_with)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.signin_tv_footer_bold).getVisibility());

        // The reset-password link starts WebViewActivity; the test builds that activity from the
        // started intent to read the URL its web view loads.
        activity.findViewById(R.id.sso_reset_password).performClick();
        Activity page = Robolectric.buildActivity(WebViewActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        assertEquals("http://localhost:8089/pages/reset", shadowOf((WebView) page.findViewById(R.id.web_view)).getLastLoadedUrl());

        activity.findViewById(R.id.signin_tv_privacy_policy).performClick();
        // The privacy link passes its address as the URL extra instead of loading it here.
        assertEquals("http://localhost:8089/pages/privacy", shadowOf(activity).getNextStartedActivity().getStringExtra("URL"));

        activity.findViewById(R.id.signin_tv_learn_more).performClick();
        // Learn more leaves the app and opens an ACTION_VIEW intent, so the system browser handles
        // the page.
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://localhost:8089/pages/sso", browser.getDataString());
    }
}
