package me.welretor.api.impl.base;

/**
 * Where the app's server and the identity service live, and the app's client id there; provided
 * by the application's object graph.
 */
public class ServiceInfo {

    private final String apiUrl;
    private final String identityUrl;
    private final String identityIdentifier;

    /**
     * Values are kept as given, without checks; a null argument comes back unchanged from its
     * getter.
     */
    public ServiceInfo(String apiUrl, String identityUrl, String identityIdentifier) {
        this.apiUrl = apiUrl;
        this.identityUrl = identityUrl;
        this.identityIdentifier = identityIdentifier;
    }

    public String getApiUrl() {
        return apiUrl;
    }

    public String getIdentityUrl() {
        return identityUrl;
    }

    public String getIdentityIdentifier() {
        return identityIdentifier;
    }
}
