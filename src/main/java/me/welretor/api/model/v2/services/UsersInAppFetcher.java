/*
 * Downloads the event's users and writes the list as JSON to a fixed file in the app's private
 * files directory. Only a successful envelope is written; errors get only the base callback's
 * logging.
 */
package me.welretor.api.model.v2.services;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.List;

import me.welretor.WelreTorApplication;
import me.welretor.api.ServerApi;
import me.welretor.api.impl.base.ApiResponse;
import me.welretor.api.network.NetworkRequestCallBack;
import me.welretor.model.User;
import me.welretor.util.DDLog;

/**
 * Downloads the people who use the app at the selected event and keeps them in the app's files.
 */
public class UsersInAppFetcher {

    /**
     * Readers of the stored users must open this same name in the files directory.
     */
    public static final String USERS_FILE = "users_in_app.json";

    public static void fetchDump() {
        ServerApi.getUsersInApp(new NetworkRequestCallBack<List<User>>() {
            @Override
            protected void handleResponse(ApiResponse<List<User>> response) {
                File file = new File(WelreTorApplication.getInstance().getFilesDir(), USERS_FILE);
                // FileWriter replaces any earlier contents, and try-with-resources closes the
                // writer either way; an IOException is only logged, not passed on.
                try (Writer writer = new FileWriter(file)) {
                    new Gson().toJson(response.getValue(), writer);
                } catch (IOException e) {
                    DDLog.e("Could not keep the users in the app", e);
                }
            }
        });
    }
}
