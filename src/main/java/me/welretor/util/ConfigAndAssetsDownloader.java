/*
 * Fetches the selected event's configuration from the server. A new thread then writes each asset
 * URL the configuration lists into the assets folder, and afterwards saves the configuration
 * tagged with the event id. Progress is 0 before the request and then rises once per asset.
 * Success or error is posted to the UI thread, and the saved "EventId" is the value
 * shouldDownloadConfig compares against.
 */
package me.welretor.util;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

import com.android.volley.VolleyError;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import me.welretor.api.ServerApi;
import me.welretor.api.impl.base.ApiResponse;
import me.welretor.api.network.NetworkRequestCallBack;
import me.welretor.api.services.ResponseException;

/**
 * Downloads the selected event's configuration and the assets it names into the app's files,
 * reporting progress from 0 to 100.
 */
public class ConfigAndAssetsDownloader {

    /**
     * Callbacks that come from downloadAssets are delivered on the UI thread.
     */
    public interface ConfigAndAssetsDownloadListener {
        void onConfigDownloadSuccess();

        void onConfigDownloadProgress(int progress);

        void onConfigDownloadError();
    }

    /**
     * Whether an event is selected and its configuration is not downloaded.
     */
    public static boolean shouldDownloadConfig(Context context) {
        String eventId = CloudConfigFileManager.getEventConfig(context).getId();
        JsonObject config = CloudConfigFileManager.getDownloadedConfig(context);
        // True when an event id is set and either no config is saved or the saved one is tagged
        // with another event, e.g. a saved "EventId" of evt-1 while evt-2 is selected; an empty id
        // means no event is chosen.
        return !eventId.isEmpty() && (config == null || !eventId.equals(config.get("EventId").getAsString()));
    }

    public static void downloadConfig(final Activity activity, final ConfigAndAssetsDownloadListener listener) {
        final String eventId = CloudConfigFileManager.getEventConfig(activity).getId();
        listener.onConfigDownloadProgress(0);
        ServerApi.getEventConfig(eventId, new NetworkRequestCallBack<JsonObject>() {
            @Override
            protected void handleResponse(final ApiResponse<JsonObject> response) {
                // File and network I/O moves off the callback's thread to a new thread, and
                // downloadAssets posts its results back with runOnUiThread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        downloadAssets(activity, eventId, response.getValue(), listener);
                    }
                }).start();
            }

            @Override
            protected void handleServerError(ResponseException error) {
                // The base handling runs first, then the listener hears of the failure.
                super.handleServerError(error);
                listener.onConfigDownloadError();
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                super.onErrorResponse(error);
                listener.onConfigDownloadError();
            }
        });
    }

    /**
     * Runs off the main thread; the listener hears on it.
     */
    private static void downloadAssets(Activity activity, String eventId, JsonObject config,
                                       final ConfigAndAssetsDownloadListener listener) {
        // Stays false unless every asset was written and the config saved, so any IOException on
        // the way is reported as an error.
        boolean downloaded = false;
        try {
            File folder = CloudConfigFileManager.getAssetsFolder(activity);
            // Creates the folder when it does not yet exist. FileOutputStream then replaces any
            // file of the same name.
            folder.mkdirs();
            JsonArray assets = config.getAsJsonArray("Assets");
            for (int i = 0; i < assets.size(); i++) {
                String url = assets.get(i).getAsString();
                // Each asset is saved under the last path segment of its URL, so two URLs ending
                // in the same name write one file and the later wins; both streams are closed even
                // when copying fails.
                try (InputStream in = new URL(url).openStream();
                     OutputStream out = new FileOutputStream(new File(folder, Uri.parse(url).getLastPathSegment()))) {
                    byte[] buffer = new byte[8192];
                    for (int read; (read = in.read(buffer)) != -1; ) {
                        out.write(buffer, 0, read);
                    }
                }
                // Integer percentage of assets done, e.g. with 3 assets the steps are 33, 66 and
                // 100; an empty list reports no step after the initial 0.
                final int progress = (i + 1) * 100 / assets.size();
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onConfigDownloadProgress(progress);
                    }
                });
            }
            // Tagging and saving come only after all assets are in, so an interrupted run leaves
            // no config tagged with this event and shouldDownloadConfig still asks for a download.
            config.addProperty("EventId", eventId);
            CloudConfigFileManager.saveDownloadedConfig(activity, config);
            downloaded = true;
        } catch (IOException e) {
            DDLog.e("Could not download the event's assets", e);
        }
        // Copied into a final local so the posted Runnable can read it.
        final boolean success = downloaded;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (success) {
                    listener.onConfigDownloadSuccess();
                } else {
                    listener.onConfigDownloadError();
                }
            }
        });
    }
}
