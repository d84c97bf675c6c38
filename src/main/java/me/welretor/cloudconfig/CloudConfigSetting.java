package me.welretor.cloudconfig;

/**
 * The on/off settings of the event's downloaded configuration.
 */
public enum CloudConfigSetting {
    /**
     * Only names; no defaults or values are stored in this enum.
     */
    SESSION_NOTIFICATIONS_ENABLED,
    ENABLE_LINKEDIN_PROFILE_IMPORT,
    ENABLE_SESSION_RECOMMENDATION
}
