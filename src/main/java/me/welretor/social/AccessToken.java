package me.welretor.social;

/**
 * An OAuth 1.0a access token and its secret.
 */
public class AccessToken {

    private final String token;
    private final String secret;

    /**
     * Both fields are final, so a token and its secret stay paired as given. OAuth 1.0a needs both
     * to sign requests.
     */
    public AccessToken(String token, String secret) {
        this.token = token;
        this.secret = secret;
    }

    public String getToken() {
        return token;
    }

    public String getSecret() {
        return secret;
    }
}
