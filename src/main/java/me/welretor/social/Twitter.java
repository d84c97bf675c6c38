/*
 * Runs Twitter's OAuth 1.0a flow with the Signpost library in one of two modes. getRequestToken
 * asks for a request token, naming either the callback URL or out-of-band. The caller then either
 * watches for the callback URL with isCallingCallbackUrl and reads the verifier parameter, or
 * scrapes the PIN from the authorize page with retrievePinCode. retrieveAccessToken exchanges the
 * verifier, after which getToken, getTokenSecret and getScreenName read the result from the
 * consumer and provider, so these calls need that order on one instance.
 */
package me.welretor.social;

import android.content.Context;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oauth.signpost.OAuth;
import oauth.signpost.OAuthConsumer;
import oauth.signpost.OAuthProvider;
import oauth.signpost.basic.DefaultOAuthConsumer;
import oauth.signpost.basic.DefaultOAuthProvider;

import org.apache.commons.lang3.StringUtils;

/**
 * Twitter sign-in, OAuth 1.0a. With a callback URL the verifier comes back on it; without one
 * Twitter shows a PIN code on its authorize page, and that is the verifier.
 */
public class Twitter extends OAuthClient {

    /**
     * Finds the first code element whose content is digits with optional surrounding whitespace;
     * for "<code id=\"p\"> 1234567 </code>" group 1 is "1234567".
     */
    private static final Pattern PIN_CODE = Pattern.compile("<code[^>]*>\\s*(\\d+)\\s*</code>");

    private final OAuthConsumer consumer;
    private final OAuthProvider provider;
    private final String authorizeUrl;
    private final String callbackUrl;

    public Twitter(String consumerKey, String consumerSecret, String requestUrl, String accessUrl, String authorizeUrl, String callbackUrl) {
        consumer = new DefaultOAuthConsumer(consumerKey, consumerSecret);
        provider = new DefaultOAuthProvider(requestUrl, accessUrl, authorizeUrl);
        this.authorizeUrl = authorizeUrl;
        this.callbackUrl = callbackUrl;
    }

    /**
     * Gets a request token and answers the URL where the user authorizes it.
     */
    public String getRequestToken(Context context) throws InterruptedException, ExecutionException {
        return offMainThread(new Callable<String>() {
            @Override
            public String call() throws Exception {
                // A blank callback URL requests out-of-band mode, where the verifier is the PIN
                // shown on the page.
                return provider.retrieveRequestToken(consumer, isInCallbackMode() ? callbackUrl : OAuth.OUT_OF_BAND);
            }
        });
    }

    public boolean isInCallbackMode() {
        return StringUtils.isNotBlank(callbackUrl);
    }

    public boolean isCallingCallbackUrl(String url) {
        // A prefix match, so the callback URL still counts when it carries a query string such as
        // the verifier parameter.
        return isInCallbackMode() && url.startsWith(callbackUrl);
    }

    public String getAuthorizeUrl() {
        return authorizeUrl;
    }

    public String retrievePinCode(String html) {
        Matcher matcher = PIN_CODE.matcher(html);
        if (!matcher.find()) {
            // Any page without a matching element throws here instead of returning null, so
            // callers that check each loaded page must catch this.
            throw new IllegalArgumentException("No PIN code on the page");
        }
        return matcher.group(1);
    }

    public String getVerifierQueryParameter() {
        return OAuth.OAUTH_VERIFIER;
    }

    public void retrieveAccessToken(final String verifier) throws InterruptedException, ExecutionException {
        offMainThread(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                // Exchanges the verifier for an access token; Signpost keeps the token and secret
                // on the consumer and the response's parameters on the provider.
                provider.retrieveAccessToken(consumer, verifier);
                return null;
            }
        });
    }

    public String getToken() {
        return consumer.getToken();
    }

    public String getTokenSecret() {
        return consumer.getTokenSecret();
    }

    public String getScreenName() {
        // Reads screen_name from the last response the provider received, which is the
        // access-token response only once retrieveAccessToken has run; null when that parameter is
        // absent.
        return provider.getResponseParameters().getFirst("screen_name");
    }
}
