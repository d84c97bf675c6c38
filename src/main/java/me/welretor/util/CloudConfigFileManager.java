package me.welretor.util;

import android.content.Context;

import me.welretor.EventConfigManager;
import me.welretor.model.Admin;

/**
 * Reads the selected event's configuration.
 */
public class CloudConfigFileManager {

    public static Admin getEventConfig(Context context) {
        return EventConfigManager.getInstance(context).getEventConfig();
    }
}
