/*
 * Runs one sign-in or web flow inside a WebView and returns what it yields to the caller as an
 * activity result. The integer mode extra picks the start page in onCreate, and the same mode
 * picks the branch in processResult. CustomWebViewClient watches each load for a callback URL or
 * page. It either passes the URL to processResult or injects script that sends the page HTML back
 * through the HTMLOUT bridge to processTwitterPinCode or processSSOData. Provider branches
 * exchange the verifier for tokens, post them through updateToken, and finish from the callback
 * with RESULT_OK or RESULT_CANCELED. Any failure goes through onError, which cancels.
 */
package me.welretor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Locale;
import java.util.concurrent.ExecutionException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.inject.Inject;

import me.welretor.api.ServerApi;
import me.welretor.api.impl.base.ServiceInfo;
import me.welretor.api.model.v2.requests.OAuthTokenRequest;
import me.welretor.model.LinkedInResponse;
import me.welretor.model.OAuthPartner;
import me.welretor.model.User;
import me.welretor.social.AccessToken;
import me.welretor.social.Facebook;
import me.welretor.social.LinkedIn;
import me.welretor.social.Twitter;
import me.welretor.social.UpdateUserCallback;
import me.welretor.ui.util.UIUtils;
import me.welretor.util.DDLog;

import org.apache.commons.lang3.StringUtils;

@SuppressLint("Registered")
public class WebOAuthActivity extends ActionBarActivity {
    private static final String TAG = WebOAuthActivity.class.getSimpleName();

    /**
     * Matched as a prefix only in MODE_SSO_IS. Only the page URL is lowercased before the
     * comparison, so this constant must itself stay lowercase to ever match.
     */
    public static final String IS_ANDROID_AUTH_CALLBACK = "https://android.app.example/auth/callback";

    private Twitter twitter;
    private Facebook facebook;
    private LinkedIn linkedIn;
    private WebView webView;
    /**
     * Read once in onCreate, and -1 when the extra is absent. It selects both the launch method
     * and the processResult branch, and is echoed into each result intent.
     */
    private int mode;
    private View mLoadingSpinner;
    /**
     * Written by the client callbacks and read by the JavaScript bridge methods, which WebView
     * calls on a background thread. It is volatile so they see the latest page. The bridge methods
     * use it to ignore calls that arrive after the expected page has been left.
     */
    private volatile String mCurrentPageUrl;

    public static final int MODE_TWITTER = 1;
    public static final int MODE_FACEBOOK = 2;
    public static final int MODE_LINKEDIN = 3;
    public static final int MODE_SSO = 4;
    public static final int MODE_ADD_EVENT = 5;
    public static final int MODE_SSO_IS = 6;

    public @interface ModeTypes {}

    public static final String INTENT_ARG_MODE = "MODE";
    public static final String INTENT_RESULT_TOKEN = "TOKEN";
    /**
     * The provider branches store the mode under the literal key "INTENT_RESULT_MODE", while the
     * two SSO result paths use INTENT_ARG_MODE. A caller reading the mode back must use the key
     * that matches the flow.
     */
    public static final String INTENT_RESULT_SECRET = "SECRET";
    public static final String INTENT_RESULT_USER = "USER";
    public static final String INTENT_RESULT_USER_ID = "USER_ID";
    public static final String INTENT_RESULT_USER_EMAIL = "USER_EMAIL";
    public static final String INTENT_RESULT_GLOBAL_USER_ID = "GLOBAL_USER_ID";
    public static final String INTENT_RESULT_IS_AUTH_CODE = "IS_AUTH_CODE";

    @Inject
    ServiceInfo serviceInfo;

    /**
     * Any value other than the six MODE_ constants makes onCreate cancel and finish at once.
     */
    public static Intent createIntent(Context context, @ModeTypes int mode) {
        Intent intent = new Intent(context, WebOAuthActivity.class);
        intent.putExtra(INTENT_ARG_MODE, mode);
        return intent;
    }

    private class CustomWebViewClient extends WebViewClient {
        @Override
        public void onLoadResource(WebView view, String url) {
            // This is checked on every resource request, so the Facebook or Twitter callback is
            // caught as soon as it is requested, without waiting for the page. It runs whatever
            // the mode is, and processResult then branches on mode.
            if (url.startsWith(facebook.getCallbackUrl()) || twitter.isCallingCallbackUrl(url)) {
                processResult(url);
            } else {
                super.onLoadResource(view, url);
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Recorded before the checks below so the bridge methods can confirm they were called
            // from this page.
            mCurrentPageUrl = url;
            // The injected script hands the page HTML to processTwitterPinCode through the HTMLOUT
            // bridge. If onCreate skipped registering the bridge, the script finds no HTMLOUT
            // object and the method is never reached.
            if (isTwitterPinCodePage(url)) {
                webView.loadUrl("javascript:window.HTMLOUT.processTwitterPinCode('<head>'+document.getElementsByTagName('html')[0].innerHTML+'</head>');");
            } else if (url.startsWith(linkedIn.getCallbackUrl()) && !linkedIn.isGettingAccessToken()) {
                processResult(url);
            } else if (isSSOCallbackPage(url)) {
                webView.loadUrl("javascript:window.HTMLOUT.processSSOData('<head>'+document.documentElement.outerHTML+'</head>');");
            } else if (url.toLowerCase(Locale.US).startsWith(IS_ANDROID_AUTH_CALLBACK) && mode == MODE_SSO_IS) {
                processResult(url);
            }
            // Runs after every page, including callback pages, undoing what onPageStarted hid.
            mLoadingSpinner.setVisibility(View.GONE);
            webView.setVisibility(View.VISIBLE);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Every navigation is loaded in this same WebView and true is returned, so redirects
            // stay here and pass through this client's callbacks.
            webView.loadUrl(url);
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            mCurrentPageUrl = url;
            mLoadingSpinner.setVisibility(View.VISIBLE);
            webView.setVisibility(View.INVISIBLE);
            super.onPageStarted(view, url, favicon);
        }
    }

    /**
     * Equality with the authorize URL ignores case but is otherwise exact. A different query
     * string or trailing slash means the page is not treated as the PIN page.
     */
    private boolean isTwitterPinCodePage(String url) {
        return url != null && !twitter.isInCallbackMode() && url.compareToIgnoreCase(twitter.getAuthorizeUrl()) == 0;
    }

    private boolean isSSOCallbackPage(String url) {
        // String.valueOf turns a null path into the text "null", so a URL without a path simply
        // fails the test. The test is also false in every mode but MODE_SSO.
        return url != null && mode == MODE_SSO && String.valueOf(Uri.parse(url).getPath()).toLowerCase(Locale.US).endsWith("callback.aspx");
    }

    /**
     * The page is checked again because the user may have navigated away before this bridge call
     * ran. The extracted PIN goes to processResult in place of a URL, where the Twitter branch
     * uses it as the verifier.
     */
    @JavascriptInterface
    public void processTwitterPinCode(String html) {
        if (!isTwitterPinCodePage(mCurrentPageUrl)) {
            return;
        }
        try {
            String pinCode = twitter.retrievePinCode(html);
            processResult(pinCode);
        } catch (Exception e) {
            DDLog.e(TAG, e.getMessage(), e);
            onError(e);
        }
    }

    /**
     * Pulls three values out of the callback page HTML with getSSOProperty and finishes with
     * RESULT_OK only when the id and the token are both present. Otherwise it returns quietly and
     * the activity stays open on the page.
     */
    @JavascriptInterface
    public void processSSOData(String html) {
        if (!isSSOCallbackPage(mCurrentPageUrl)) {
            return;
        }
        try {
            String token = getSSOProperty("PasswordToken", html);
            String username = getSSOProperty("EmailAddress", html);
            String userId = getSSOProperty("GlobalUserId", html);

            // only return a result once both the user id and the token are present
            if(StringUtils.isEmpty(userId) || StringUtils.isEmpty(token)){
                return;
            }

            Intent data = new Intent();
            data.putExtra(INTENT_ARG_MODE, mode);
            data.putExtra(INTENT_RESULT_TOKEN, token);
            data.putExtra(INTENT_RESULT_USER_EMAIL, username);
            data.putExtra(INTENT_RESULT_GLOBAL_USER_ID, userId);
            setResult(RESULT_OK, data);
            finish();

        } catch (Exception e) {
            onError(e);
        }
    }

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Injection has to run first, since serviceInfo is read when the MODE_SSO_IS URL is built.
        WelreTorApplication.getInstance().inject(this);
        setContentView(R.layout.web_oauth);
        mLoadingSpinner = findViewById(R.id.loading_spinner);
        WelreTorApplication application = (WelreTorApplication) getApplication();
        // The three provider objects are built before the client is attached and before any load.
        // The client callbacks dereference all three whatever the mode is.
        twitter = new Twitter(
            application.getTwitterConsumerKey(), application.getTwitterConsumerSecret(), application.getTwitterRequestUrl(),
            application.getTwitterAccessUrl(), application.getTwitterAuthorizeUrl(), application.getTwitterCallbackUrl()
        );
        facebook = new Facebook(
            application.getFacebookAuthorizeUrl(), application.getFacebookAppId(), application.getFacebookCallbackUrl(),
            application.getFacebookConsumerKey(), application.getFacebookConsumerSecret()
        );
        linkedIn = new LinkedIn(
            application.getLinkedInAppId(), application.getLinkedInSecret(), application.getLinkedInRequestTokenUrl(),
            application.getLinkedInAccessTokenUrl(), application.getLinkedInAuthorizeUrl(), application.getLinkedInCallbackUrl()
        );

        webView = (WebView) findViewById(R.id.webOAuthView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new CustomWebViewClient());
        if (!UIUtils.isTwitterOffForSecurity(this)) {
            webView.addJavascriptInterface(this, "HTMLOUT");
        }

        // Each flow starts from an empty cookie store, so cookies the WebView kept from an earlier
        // sign-in are not sent.
        clearCookies();

        // A missing or unknown mode reaches the final else branch, which cancels.
        mode = getIntent().getIntExtra(INTENT_ARG_MODE, -1);

        if (mode == MODE_TWITTER) {
            launchOAuthTwitter();
        } else if (mode == MODE_FACEBOOK) {
            launchOAuthFacebook();
        } else if (mode == MODE_LINKEDIN) {
            launchOAuthLinkedIn();
        } else if (mode == MODE_SSO) {
            launchOAuthSSO();
        } else if (mode == MODE_ADD_EVENT) {
            launchAddEvent();
        } else if (mode == MODE_SSO_IS) {
            launchSSOIS();
        } else {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    private void launchSSOIS() {
        try {
            String url = createSSOISUrl();
            webView.loadUrl(url);
        } catch (Exception e) {
            onError(e);
        }
    }

    private String createSSOISUrl() {
        // Plain concatenation with no URL encoding: the identity base URL, the formatted path
        // resource, then "redirect_uri=" and the redirect resource exactly as stored.
        return serviceInfo.getIdentityUrl() + getResources().getString(R.string.sso_url_IS, serviceInfo.getIdentityIdentifier())
                + "redirect_uri=" + getResources().getString(R.string.sso_url_IS_redirect_uri);
    }

    private void clearCookies() {
        CookieSyncManager.createInstance(this);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookie();
    }

    private void launchOAuthSSO() {
        try {
            String url = createSSOUrl();
            webView.loadUrl(url);
        } catch (Exception e) {
            onError(e);
        }
    }

    private void launchAddEvent() {
        try {
            String url = createAddEventUrl();
            // The add-event URL is signed by ServerApi.signWithOauth before it is loaded. A
            // signing failure goes to onError like a load failure.
            url = ServerApi.signWithOauth(url);
            webView.loadUrl(url);
        } catch (Exception e) {
            onError(e);
        }
    }

    private String createAddEventUrl() {
        return getString(R.string.add_event_flow_url);
    }

    private String createSSOUrl() {
        // The bundle id from StateManager is formatted into the sso_url resource.
        return getResources().getString(R.string.sso_url, StateManager.getBundleId(getBaseContext()));
    }

    protected void launchOAuthFacebook() {
        try {
            String url = facebook.getAuthorizeUrl();
            webView.loadUrl(url);
        } catch (Exception e) {
            onError(e);
        }
    }

    protected void launchOAuthTwitter() {
        try {
            // getRequestToken returns the page to show, after fetching a request token. Any
            // exception it throws cancels the activity through onError.
            String url = twitter.getRequestToken(this);
            webView.loadUrl(url);
        } catch (Exception e) {
            onError(e);
        }
    }

    protected void launchOAuthLinkedIn(){
        try {
            // Only these two checked exceptions are handled here. Any unchecked exception from
            // getAuthorizeURL leaves onCreate without a result being set.
            String url =  linkedIn.getAuthorizeURL(this);
            webView.loadUrl(url);
        } catch (InterruptedException e) {
            onError(e);
        } catch (ExecutionException e) {
            onError(e);
        }
    }

    /**
     * The argument is a full callback URL for Facebook, LinkedIn, MODE_SSO_IS and Twitter in
     * callback mode, but the bare PIN for Twitter in PIN mode. Provider results arrive later
     * through UpdateUserCallback, and a null user there means RESULT_CANCELED.
     */
    protected void processResult(String url) {
        if (mode == MODE_FACEBOOK) {
            try {
                // Parses the callback URL. The getters below then read the token and id it stored.
                facebook.retrieveAccessToken(url);
                final String token = facebook.getAccessToken();
                final String userId = facebook.getId();

                OAuthTokenRequest oAuthTokenRequest = new OAuthTokenRequest();
                oAuthTokenRequest.setFacebookUserId(userId);
                oAuthTokenRequest.setToken(token);

                facebook.updateToken(this, OAuthPartner.FACEBOOK, oAuthTokenRequest, new UpdateUserCallback() {
                    @Override
                    public void userUpdated(User user) {
                        if (user == null) {
                            setResult(RESULT_CANCELED);
                            finish();
                        } else {
                            Intent data = new Intent();
                            data.putExtra("INTENT_RESULT_MODE", mode);
                            data.putExtra(INTENT_RESULT_USER, user);
                            data.putExtra(INTENT_RESULT_TOKEN, token);
                            data.putExtra(INTENT_RESULT_USER_ID, userId);
                            setResult(RESULT_OK, data);
                            finish();
                        }
                    }
                });

            } catch (Exception e) {
                onError(e);
            }
        } else if (mode == MODE_TWITTER) {

            // Without a callback, the verifier is the PIN code read from the page.
            String verifier;
            // In callback mode the verifier comes from the redirect's query parameter. Otherwise
            // the string passed in is already the PIN.
            if (twitter.isInCallbackMode()) {
                Uri uri = Uri.parse(url);
                verifier = uri.getQueryParameter(twitter.getVerifierQueryParameter());
            } else {
                verifier = url;
            }

            try{
                twitter.retrieveAccessToken(verifier);
                final String token = twitter.getToken();
                final String secret = twitter.getTokenSecret();
                final String screenName = twitter.getScreenName();

                OAuthTokenRequest request = new OAuthTokenRequest();
                request.setToken(token);
                request.setTokenSecret(secret);
                request.setTwitterUserName(screenName);

                twitter.updateToken(this, OAuthPartner.TWITTER, request, new UpdateUserCallback() {
                    @Override
                    public void userUpdated(User user) {
                        if(user==null){
                            setResult(RESULT_CANCELED);
                            finish();
                        }else{
                            Intent data = new Intent();
                            data.putExtra("INTENT_RESULT_MODE", mode);
                            data.putExtra(INTENT_RESULT_USER, user);
                            data.putExtra(INTENT_RESULT_TOKEN, token);
                            data.putExtra(INTENT_RESULT_SECRET, secret);
                            data.putExtra(INTENT_RESULT_USER_ID, screenName);
                            setResult(RESULT_OK, data);
                            finish();
                        }
                    }
                });

            }catch (Exception e){
                onError(e);
            }

        } else if (mode == MODE_LINKEDIN){

            Uri uri = Uri.parse(url);
            // If the parameter is absent this is null, and it is still passed to getAccessToken
            // and stored in the request.
            final String oAuthverifier = uri.getQueryParameter("oauth_verifier");
            try {
                final AccessToken accessToken = linkedIn.getAccessToken(oAuthverifier);
                // This call comes after the token exchange, and its public profile URL becomes the
                // LinkedIn id sent with the token.
                final LinkedInResponse linkedInResponse = linkedIn.getLinkedInId();

                OAuthTokenRequest oAuthTokenRequest = new OAuthTokenRequest();
                oAuthTokenRequest.setToken(accessToken.getToken());
                oAuthTokenRequest.setTokenSecret(accessToken.getSecret());
                oAuthTokenRequest.setLinkedInId(linkedInResponse.getPublicProfileUrl());
                oAuthTokenRequest.setVerifier(oAuthverifier);

                linkedIn.updateToken(this, OAuthPartner.LINKEDIN, oAuthTokenRequest, new UpdateUserCallback() {
                    @Override
                    public void userUpdated(User user) {
                        if (user == null) {
                            setResult(RESULT_CANCELED);
                            finish();
                        } else {
                            // The user returned by the server is filled in from the profile before
                            // it is put into the result.
                            updateUserWithLinkedInResponse(user, linkedInResponse);

                            Intent data = new Intent();
                            data.putExtra("INTENT_RESULT_MODE", mode);
                            data.putExtra(INTENT_RESULT_USER, user);
                            data.putExtra(INTENT_RESULT_TOKEN, accessToken.getToken());
                            data.putExtra(INTENT_RESULT_SECRET, accessToken.getSecret());
                            setResult(RESULT_OK, data);
                            finish();
                        }
                    }
                });

            }  catch (Exception e) {
                onError(e);
                DDLog.e(TAG, e.getMessage(), e);
            }
        } else if (mode == MODE_SSO_IS) {
            // For example, ".../auth/callback?code=abc" yields "abc". Without a code parameter the
            // extra is null but the result is still RESULT_OK.
            Uri uri = Uri.parse(url);
            Intent data = new Intent();
            data.putExtra(INTENT_ARG_MODE, mode);
            data.putExtra(INTENT_RESULT_IS_AUTH_CODE, uri.getQueryParameter("code"));
            setResult(RESULT_OK, data);
            finish();
        } else {
            // MODE_SSO results come only from processSSOData, so nothing is set here. Any other
            // mode gets RESULT_CANCELED but the activity is not finished.
            if (mode != MODE_SSO) {
                setResult(RESULT_CANCELED);
            }
        }
    }

    private void updateUserWithLinkedInResponse(User user, LinkedInResponse linkedInResponse) {
        user.setFirstName(linkedInResponse.getFirstName());
        user.setLastName(linkedInResponse.getLastName());

        // Company and title are set only when the positions give a current one. Otherwise the
        // server's values stay.
        LinkedInResponse.CurrentPosition currentPosition = linkedInResponse.getCurrentPosition(linkedInResponse.getPositions());
        if (currentPosition != null) {
            user.setCompany(currentPosition.getCompany());
            user.setTitle(currentPosition.getJob());
        }
        String picUrl = linkedInResponse.getPictureUrl();
        // The first entry of pictureUrls replaces the single pictureUrl whenever that list is
        // non-empty.
        if (linkedInResponse.getPictureUrls().getValues() != null && !linkedInResponse.getPictureUrls().getValues().isEmpty()) {
            picUrl = linkedInResponse.getPictureUrls().getValues().get(0);
        }
        user.setImageUrl(picUrl);
        user.setLinkedInId(linkedInResponse.getPublicProfileUrl());
    }

    /**
     * Shared failure path for every flow: it logs, cancels and finishes, so the caller gets
     * RESULT_CANCELED with no data.
     */
    protected void onError(Exception e) {
        DDLog.e(TAG, e.getMessage(), e);
        setResult(RESULT_CANCELED);
        finish();
    }

    private String getSSOProperty(String propertyName, String html) {
        String value = "";
        Pattern pattern = Pattern.compile(propertyName + "=[.@0-9a-zA-Z_-]+", Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(html);
        if (matcher.find()) {
            value = matcher.group();
            if (value != null) {
                value = value.replaceAll("(?i)" + propertyName + "\\=", ""); // remove property name
            }
        }
        return value;
    }
}
