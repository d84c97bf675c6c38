package me.welretor.util;

import android.content.Context;

import me.welretor.EventConfigManager;
import me.welretor.cloudconfig.CloudConfigSetting;
import me.welretor.model.Admin;

/**
 * Reads the selected event's configuration.
 */
public class CloudConfigFileManager {

    /** Where the downloaded configuration's settings are kept, one boolean per setting name. */
    private static final String SETTINGS_PREFERENCES = "cloud_config";

    /**
     * The setting's value in the downloaded configuration, or defaultIfAbsent when it holds none.
     */
    public static boolean isSettingEnabled(Context context, CloudConfigSetting setting, boolean defaultIfAbsent) {
        return context.getSharedPreferences(SETTINGS_PREFERENCES, Context.MODE_PRIVATE).getBoolean(setting.name(), defaultIfAbsent);
    }

    public static Admin getEventConfig(Context context) {
        return EventConfigManager.getInstance(context).getEventConfig();
    }
}
