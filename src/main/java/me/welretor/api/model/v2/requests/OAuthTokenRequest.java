/*
 * Holds one social network's sign-in token for the user. It has only setters, so callers fill just
 * the fields their network uses and the rest stay null; nothing in the class reads the fields
 * back.
 */
package me.welretor.api.model.v2.requests;

/**
 * A social network's token for the signed-in user, sent to the app's server.
 */
public class OAuthTokenRequest {

    private String facebookUserId;
    private String token;
    private String tokenSecret;
    private String twitterUserName;
    private String linkedInId;
    private String verifier;

    public void setFacebookUserId(String facebookUserId) {
        this.facebookUserId = facebookUserId;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setTokenSecret(String tokenSecret) {
        this.tokenSecret = tokenSecret;
    }

    public void setTwitterUserName(String twitterUserName) {
        this.twitterUserName = twitterUserName;
    }

    public void setLinkedInId(String linkedInId) {
        this.linkedInId = linkedInId;
    }

    public void setVerifier(String verifier) {
        this.verifier = verifier;
    }
}
