package me.welretor.cloudconfig;

/**
 * The on/off settings of the event's downloaded configuration.
 */
public enum CloudConfigSetting {
    ENABLE_SESSION_RECOMMENDATION
}
