/*
 * Collects a metric through chained setters and sends it with track, which first stamps it with
 * the current usage session id.
 */
package me.welretor.analytics;

import java.util.LinkedHashMap;
import java.util.Map;

import me.welretor.api.ServerApi;

/**
 * Builds one usage metric (a view or an action, its identifier and metadata) and sends it to the
 * server.
 */
public class MetricBuilder {

    /**
     * ServerApi's Gson sends these fields under capitalised names: MetricType, Identifier,
     * SessionId and Metadata. A null field, such as SessionId when no session is running, is left
     * out of the JSON.
     */
    private String metricType;
    private String identifier;
    private String sessionId;
    /**
     * Insertion-ordered, so metadata keys are sent in the order they were added.
     */
    private final Map<String, Object> metadata = new LinkedHashMap<>();

    public static MetricBuilder create() {
        return new MetricBuilder();
    }

    public static MetricBuilder create(String metricType, String identifier) {
        return create().setMetricType(metricType).setIdentifier(identifier);
    }

    public MetricBuilder setMetricType(String metricType) {
        this.metricType = metricType;
        return this;
    }

    public MetricBuilder setIdentifier(String identifier) {
        this.identifier = identifier;
        return this;
    }

    public MetricBuilder addMetadata(String key, Object value) {
        metadata.put(key, value);
        return this;
    }

    public void track() {
        sessionId = MetricSessionHandler.getCurrentSessionId();
        ServerApi.trackMetric(this);
    }
}
