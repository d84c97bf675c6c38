package me.welretor.util;

import android.content.Context;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;

import me.welretor.EventConfigManager;
import me.welretor.cloudconfig.CloudConfigSetting;
import me.welretor.model.Admin;

/**
 * Reads the selected event's configuration, and keeps the one downloaded from the server with its
 * assets in the app's files.
 */
public class CloudConfigFileManager {

    private static final String CONFIG_FILE = "event_config.json";
    private static final String ASSETS_FOLDER = "event_assets";

    /**
     * The setting's value in the downloaded configuration; off when it holds none.
     */
    public static boolean isSettingEnabled(Context context, CloudConfigSetting setting) {
        return isSettingEnabled(context, setting, false);
    }

    /**
     * The setting's value in the downloaded configuration, or defaultIfAbsent when it holds none.
     */
    public static boolean isSettingEnabled(Context context, CloudConfigSetting setting, boolean defaultIfAbsent) {
        JsonObject config = getDownloadedConfig(context);
        // A configuration without a "Settings" object counts as holding no setting. Each setting
        // is looked up by its enum constant's name.
        JsonObject settings = config == null ? null : config.getAsJsonObject("Settings");
        return settings != null && settings.has(setting.name()) ? settings.get(setting.name()).getAsBoolean() : defaultIfAbsent;
    }

    public static Admin getEventConfig(Context context) {
        return EventConfigManager.getInstance(context).getEventConfig();
    }

    /**
     * The downloaded configuration (with the id of its event as "EventId"), or null when none is.
     */
    public static JsonObject getDownloadedConfig(Context context) {
        File file = new File(context.getFilesDir(), CONFIG_FILE);
        if (!file.exists()) {
            return null;
        }
        // A file that cannot be read, or is not a JSON object, counts as no configuration. The
        // error is logged.
        try (Reader reader = new FileReader(file)) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        } catch (IOException | RuntimeException e) {
            DDLog.e("Could not read the event config", e);
            return null;
        }
    }

    static void saveDownloadedConfig(Context context, JsonObject config) throws IOException {
        // Package-private, so only this package writes the file. FileWriter replaces any earlier
        // content.
        try (Writer writer = new FileWriter(new File(context.getFilesDir(), CONFIG_FILE))) {
            writer.write(config.toString());
        }
    }

    static File getAssetsFolder(Context context) {
        return new File(context.getFilesDir(), ASSETS_FOLDER);
    }

    /**
     * Deletes the downloaded configuration and its assets.
     */
    public static void deleteDownloadedConfig(Context context) {
        // Deletes the configuration file and each asset, but not the assets folder itself.
        new File(context.getFilesDir(), CONFIG_FILE).delete();
        // listFiles gives null when the folder does not exist, as before the first download.
        File[] assets = getAssetsFolder(context).listFiles();
        if (assets != null) {
            for (File asset : assets) {
                asset.delete();
            }
        }
    }
}
