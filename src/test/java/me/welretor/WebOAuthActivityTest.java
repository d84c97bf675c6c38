package me.welretor;

import static me.welretor.WebPages.client;
import static me.welretor.WebPages.fetch;
import static me.welretor.WebPages.loaded;
import static me.welretor.WebPages.open;
import static me.welretor.WebPages.url;
import static me.welretor.WebPages.webView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import backend.BackendServer;
import me.welretor.model.User;

@RunWith(RobolectricTestRunner.class)
public class WebOAuthActivityTest {

    /**
     * Started fresh for every test, so records changed by one test's requests never leak into the
     * next; ada() reads this server's live state.
     */
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        server = TestBackend.start();
        TestBackend.signIn("101", "Ada", "token-ada");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * setup() runs the activity through create, start and resume, so its WebView has already been
     * asked to load the first page of the mode when this returns.
     */
    private WebOAuthActivity open(int mode) {
        return WebPages.open(WebOAuthActivity.createIntent(WelreTorApplication.getInstance(), mode));
    }

    /**
     * Polls through TestBackend.waitUntil, idling the main looper for up to ten seconds, because
     * the activity finishes only after its asynchronous call to the app's server.
     */
    private Intent result(Activity activity, int code) throws Exception {
        TestBackend.waitUntil(activity::isFinishing);
        assertEquals(code, shadowOf(activity).getResultCode());
        return shadowOf(activity).getResultIntent();
    }

    private JsonObject ada() {
        return server.getState().getAsJsonArray("Users").get(0).getAsJsonObject();
    }

    @Test
    public void twitterCallbackGivesTheTokenToTheServer() throws Exception {
        WebOAuthActivity activity = open(WebOAuthActivity.MODE_TWITTER);
        String callback = fetch(url(activity), "login=ada&password=engine");

        // Reports the callback as a resource the WebView requested, which is where the activity
        // watches for the Twitter and Facebook redirects.
        client(activity).onLoadResource(webView(activity), callback);

        Intent data = result(activity, Activity.RESULT_OK);
        assertEquals("ada_lovelace", data.getStringExtra(WebOAuthActivity.INTENT_RESULT_USER_ID));
        assertEquals("101", ((User) data.getSerializableExtra(WebOAuthActivity.INTENT_RESULT_USER)).getUserId());
        assertEquals("ada_lovelace", ada().get("TwitterUserName").getAsString());
    }

    /**
     * An empty callback URL makes the activity read a PIN from the page instead of waiting for a
     * redirect, as the javascript: URL asserted below shows.
     */
    public static class PinCodeApplication extends WelreTorApplication {
        @Override
        public String getTwitterCallbackUrl() {
            return "";
        }
    }

    @Test
    @Config(application = PinCodeApplication.class)
    public void twitterWithoutCallbackReadsThePinCodeFromThePage() throws Exception {
        WebOAuthActivity activity = open(WebOAuthActivity.MODE_TWITTER);
        String authorizeUrl = WelreTorApplication.getInstance().getTwitterAuthorizeUrl();
        String page = fetch(url(activity), "login=ada&password=engine");
        // Reporting the authorize URL as loaded makes the activity load a javascript: URL that
        // hands the page to processTwitterPinCode.
        loaded(activity, authorizeUrl);
        assertTrue(url(activity).startsWith("javascript:window.HTMLOUT.processTwitterPinCode"));

        // Calls processTwitterPinCode directly in place of the page script, passing the fetched
        // page inside a head element.
        activity.processTwitterPinCode("<head>" + page + "</head>");

        assertEquals("ada_lovelace", result(activity, Activity.RESULT_OK).getStringExtra(WebOAuthActivity.INTENT_RESULT_USER_ID));
    }

    @Test
    public void facebookDialogGivesTheTokenAndTheProfilesId() throws Exception {
        WebOAuthActivity activity = open(WebOAuthActivity.MODE_FACEBOOK);
        String callback = fetch(url(activity), "login=ada@example.com&password=engine");

        client(activity).onLoadResource(webView(activity), callback);

        Intent data = result(activity, Activity.RESULT_OK);
        assertEquals("1001", data.getStringExtra(WebOAuthActivity.INTENT_RESULT_USER_ID));
        assertEquals("1001", ada().get("FacebookUserId").getAsString());
    }

    @Test
    public void refusalsAndUnknownModesCancel() throws Exception {
        WebOAuthActivity activity = open(WebOAuthActivity.MODE_FACEBOOK);
        client(activity).onLoadResource(webView(activity), fetch(url(activity), "deny="));
        result(activity, Activity.RESULT_CANCELED);

        // the app's server does not know the signed-in user's token
        TestBackend.signIn("101", "Ada", "stale-token");
        // The provider login still succeeds, but the app's server rejects stale-token, so the
        // activity cancels and Ada's record gets no FacebookUserId.
        activity = open(WebOAuthActivity.MODE_FACEBOOK);
        client(activity).onLoadResource(webView(activity), fetch(url(activity), "login=ada@example.com&password=engine"));
        result(activity, Activity.RESULT_CANCELED);
        assertTrue(!ada().has("FacebookUserId"));

        // The test uses 7 as a mode the activity does not handle; create() alone must finish it
        // with RESULT_CANCELED.
        activity = Robolectric.buildActivity(WebOAuthActivity.class,
                WebOAuthActivity.createIntent(WelreTorApplication.getInstance(), 7)).create().get();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void linkedInImportsTheProfile() throws Exception {
        WebOAuthActivity activity = open(WebOAuthActivity.MODE_LINKEDIN);
        String callback = fetch(url(activity), "login=ada@example.com&password=engine");

        // Unlike Twitter and Facebook, the LinkedIn callback is reported through onPageStarted and
        // onPageFinished, not onLoadResource.
        loaded(activity, callback);

        User user = (User) result(activity, Activity.RESULT_OK).getSerializableExtra(WebOAuthActivity.INTENT_RESULT_USER);
        assertEquals("Ada Lovelace", user.getName());
        assertEquals("Analyst", user.getTitle());
        assertEquals("http://localhost:8089/linkedin/in/ada", ada().get("LinkedInId").getAsString());
    }

    @Test
    public void addEventLoadsTheSignedPage() throws Exception {
        WebOAuthActivity activity = open(WebOAuthActivity.MODE_ADD_EVENT);
        Uri page = Uri.parse(url(activity));
        // clearQuery compares the base URL on its own; the signed-in user's token has to travel as
        // the oauth_token parameter.
        assertEquals("http://localhost:8089/addevent", page.buildUpon().clearQuery().toString());
        assertEquals("token-ada", page.getQueryParameter("oauth_token"));

    }
}
