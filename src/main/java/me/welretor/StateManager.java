package me.welretor;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import me.welretor.model.Admin;
import me.welretor.model.User;

/**
 * The app's stored state: the selected event, who is signed in to it, and with which token.
 */
public class StateManager {

    private static final String PREFERENCES = "welretor_state";
    private static final String USER = "user";
    private static final String USER_TOKEN = "user_token";
    private static final String CURRENT_EVENT = "current_event";

    private static SharedPreferences getPreferences(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    static void keepUser(Context context, User user, String token) {
        getPreferences(context).edit()
                .putString(USER, new Gson().toJson(user))
                .putString(USER_TOKEN, token)
                .apply();
    }

    public static User getUser(Context context) {
        String json = getPreferences(context).getString(USER, null);
        return json == null ? null : new Gson().fromJson(json, User.class);
    }

    public static String getUserId(Context context) {
        User user = getUser(context);
        return user == null || user.getUserId() == null ? "" : user.getUserId();
    }

    public static void setCurrentEvent(Context context, Admin event) {
        getPreferences(context).edit().putString(CURRENT_EVENT, new Gson().toJson(event)).apply();
    }

    static Admin getCurrentEvent(Context context) {
        String json = getPreferences(context).getString(CURRENT_EVENT, null);
        return json == null ? null : new Gson().fromJson(json, Admin.class);
    }

    public static String getUserToken(Context context) {
        return getPreferences(context).getString(USER_TOKEN, null);
    }
}
