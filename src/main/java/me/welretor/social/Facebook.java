/*
 * Runs Facebook's browser sign-in. getAuthorizeUrl builds the login URL from the app id and
 * callback. The URL that reaches the callback goes to retrieveAccessToken, which keeps the token
 * and then reads the user's id from the profile endpoint through offMainThread. getAccessToken and
 * getId stay null until that call succeeds.
 */
package me.welretor.social;

import android.net.Uri;

import com.google.gson.JsonParser;

import java.net.URL;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

import me.welretor.R;
import me.welretor.WelreTorApplication;

/**
 * Facebook sign-in, OAuth 2 in the browser: the login dialog hands the access token to the callback
 * URL, and the profile read with it gives the user's id.
 */
public class Facebook extends OAuthClient {

    private final String authorizeUrl;
    private final String appId;
    private final String callbackUrl;
    private String accessToken;
    private String id;

    public Facebook(String authorizeUrl, String appId, String callbackUrl, String consumerKey, String consumerSecret) {
        this.authorizeUrl = authorizeUrl;
        this.appId = appId;
        this.callbackUrl = callbackUrl;
    }

    public String getAuthorizeUrl() {
        return Uri.parse(authorizeUrl).buildUpon().appendQueryParameter("client_id", appId)
                .appendQueryParameter("redirect_uri", callbackUrl).appendQueryParameter("response_type", "token").build().toString();
    }

    public String getCallbackUrl() {
        return callbackUrl;
    }

    /**
     * Reads the token from the callback URL's fragment, then the user's id from the profile.
     */
    public void retrieveAccessToken(String url) throws InterruptedException, ExecutionException {
        // The fragment becomes a query on the callback URL so getQueryParameter can read it. For
        // example, cb#access_token=abc&expires_in=60 becomes cb?access_token=abc&expires_in=60,
        // which yields abc.
        Uri answer = Uri.parse(callbackUrl + "?" + Uri.parse(url).getEncodedFragment());
        accessToken = answer.getQueryParameter("access_token");
        if (accessToken == null) {
            // A URL with no fragment or no access_token ends up here. The message takes the error
            // parameter from the URL's query.
            throw new IllegalStateException("Facebook gave no token: " + Uri.parse(url).getQueryParameter("error"));
        }
        final String profileUrl = Uri.parse(WelreTorApplication.getInstance().getString(R.string.facebook_profile_url)).buildUpon()
                .appendQueryParameter("access_token", accessToken).build().toString();
        // The token is stored before this read, so if the read fails, getAccessToken returns the
        // token while getId stays null.
        id = offMainThread(new Callable<String>() {
            @Override
            public String call() throws Exception {
                return JsonParser.parseString(read(new URL(profileUrl).openConnection())).getAsJsonObject().get("id").getAsString();
            }
        });
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getId() {
        return id;
    }
}
