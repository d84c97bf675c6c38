/*
 * Runs LinkedIn's OAuth 1.0a flow with the Signpost library and then reads the member's profile.
 * getAuthorizeURL fetches a request token, getAccessToken trades the verifier for an access token,
 * and getLinkedInId signs a profile request with that token. All three keep their state in the one
 * consumer, so they must run in that order on the same instance. Each step goes through
 * offMainThread, which starts a thread and blocks the caller until it ends; failures arrive
 * wrapped in ExecutionException.
 */
package me.welretor.social;

import android.content.Context;

import com.google.gson.Gson;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

import me.welretor.R;
import me.welretor.model.LinkedInResponse;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.OAuthProvider;
import oauth.signpost.basic.DefaultOAuthConsumer;
import oauth.signpost.basic.DefaultOAuthProvider;

/**
 * LinkedIn sign-in, OAuth 1.0a, and the member's profile read with the token.
 */
public class LinkedIn extends OAuthClient {

    private final OAuthConsumer consumer;
    private final OAuthProvider provider;
    private final String callbackUrl;
    /**
     * Set by getAuthorizeURL from a string resource and null until then, so getLinkedInId needs
     * that call first.
     */
    private String profileUrl;
    /**
     * Stays true from the first getAccessToken call on, for callers that check
     * isGettingAccessToken; nothing in this class sets it back.
     */
    private boolean gettingAccessToken;

    public LinkedIn(String appId, String secret, String requestTokenUrl, String accessTokenUrl, String authorizeUrl, String callbackUrl) {
        consumer = new DefaultOAuthConsumer(appId, secret);
        provider = new DefaultOAuthProvider(requestTokenUrl, accessTokenUrl, authorizeUrl);
        this.callbackUrl = callbackUrl;
    }

    /**
     * Gets a request token and answers the URL where the member authorizes it.
     */
    public String getAuthorizeURL(Context context) throws InterruptedException, ExecutionException {
        profileUrl = context.getString(R.string.linkedin_profile_url);
        return offMainThread(new Callable<String>() {
            @Override
            public String call() throws Exception {
                // Signpost stores the request token and its secret on the consumer and returns the
                // authorization URL carrying that token; the callback URL is where the verifier
                // comes back.
                return provider.retrieveRequestToken(consumer, callbackUrl);
            }
        });
    }

    public String getCallbackUrl() {
        return callbackUrl;
    }

    public boolean isGettingAccessToken() {
        return gettingAccessToken;
    }

    public AccessToken getAccessToken(final String verifier) throws InterruptedException, ExecutionException {
        gettingAccessToken = true;
        offMainThread(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                provider.retrieveAccessToken(consumer, verifier);
                return null;
            }
        });
        // Read after the blocking call returns, when the provider has put the access token and
        // secret on the consumer in place of the request token.
        return new AccessToken(consumer.getToken(), consumer.getTokenSecret());
    }

    public LinkedInResponse getLinkedInId() throws InterruptedException, ExecutionException {
        return offMainThread(new Callable<LinkedInResponse>() {
            @Override
            public LinkedInResponse call() throws Exception {
                HttpURLConnection connection = (HttpURLConnection) new URL(profileUrl).openConnection();
                // Adds the OAuth signature made with the consumer's access token; it has to come
                // before read opens the input stream, because opening the stream sends the
                // request.
                consumer.sign(connection);
                // read returns the whole response body as one UTF-8 string, which Gson parses as
                // JSON into LinkedInResponse.
                return new Gson().fromJson(read(connection), LinkedInResponse.class);
            }
        });
    }
}
