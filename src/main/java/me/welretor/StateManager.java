package me.welretor;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import me.welretor.model.Admin;
import me.welretor.model.GlobalUser;
import me.welretor.model.User;

/**
 * The app's stored state: the selected event, who is signed in to it, and with which token.
 */
public class StateManager {

    private static final String PREFERENCES = "welretor_state";
    private static final String USER = "user";
    private static final String USER_TOKEN = "user_token";
    private static final String CURRENT_EVENT = "current_event";
    private static final String USERNAME = "username";
    private static final String GLOBAL_USER = "global_user";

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

    public static boolean isCurrentUserAnExhibitor(Context context) {
        User user = getUser(context);
        return user != null && user.isExhibitor();
    }

    public static String getUsername(Context context) {
        return getPreferences(context).getString(USERNAME, null);
    }

    public static void keepUsername(Context context, String username) {
        getPreferences(context).edit().putString(USERNAME, username).apply();
    }

    /**
     * The account signed in through SSO or the identity service, or null.
     */
    public static GlobalUser getGlobalUser(Context context) {
        String json = getPreferences(context).getString(GLOBAL_USER, null);
        return json == null ? null : new Gson().fromJson(json, GlobalUser.class);
    }

    public static void setGlobalUser(Context context, GlobalUser globalUser) {
        getPreferences(context).edit().putString(GLOBAL_USER, new Gson().toJson(globalUser)).apply();
    }

    /**
     * The app's bundle id, by which the SSO page knows the app.
     */
    public static String getBundleId(Context context) {
        return context.getPackageName();
    }
}
