package me.welretor.api.impl.base;

/**
 * Where the app's server lives; provided by the application's object graph.
 */
public class ServiceInfo {

    private final String apiUrl;

    public ServiceInfo(String apiUrl) {
        this.apiUrl = apiUrl;
    }

    public String getApiUrl() {
        return apiUrl;
    }
}
