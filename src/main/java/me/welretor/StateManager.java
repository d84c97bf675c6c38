/*
 * Keeps the app's sign-in and event state as strings in one private preferences file; objects are
 * stored as JSON by one Gson and read back with the same Gson. The user, token, event, settings
 * and push id belong to the selected event, while the username and global user belong to the
 * account. clearSharedPref forgets the first group, and the second group too unless asked to keep
 * it. Reads return null for a key that was never written. Writes use apply, so a read right after
 * sees the new value while the disk write happens later.
 */
package me.welretor;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.Arrays;
import java.util.List;

import me.welretor.model.Admin;
import me.welretor.model.CurrentUserSettings;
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
    private static final String USER_SETTINGS = "user_settings";
    private static final String PUSH_REGISTRATION_ID = "push_registration_id";
    /** What clearSharedPref keeps of the account when asked to. */
    private static final List<String> ACCOUNT_KEYS = Arrays.asList(USERNAME, GLOBAL_USER);

    /**
     * Every stored object goes through this one instance, so its date pattern matches on write and
     * on read.
     */
    private static final Gson GSON = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").create();

    private static SharedPreferences getPreferences(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * The user and the token go in one edit, so they are stored together; the token uses the same
     * key that keepPasswordToken writes.
     */
    static void keepUser(Context context, User user, String token) {
        getPreferences(context).edit()
                .putString(USER, GSON.toJson(user))
                .putString(USER_TOKEN, token)
                .apply();
    }

    public static User getUser(Context context) {
        String json = getPreferences(context).getString(USER, null);
        return json == null ? null : GSON.fromJson(json, User.class);
    }

    public static String getUserId(Context context) {
        User user = getUser(context);
        // Gives an empty string rather than null when no user is stored or the stored user has no
        // id.
        return user == null || user.getUserId() == null ? "" : user.getUserId();
    }

    public static void setCurrentEvent(Context context, Admin event) {
        getPreferences(context).edit().putString(CURRENT_EVENT, GSON.toJson(event)).apply();
    }

    static Admin getCurrentEvent(Context context) {
        String json = getPreferences(context).getString(CURRENT_EVENT, null);
        return json == null ? null : GSON.fromJson(json, Admin.class);
    }

    /**
     * The token of the user signed in to the selected event, else of the signed-in account.
     */
    public static String getUserToken(Context context) {
        String token = getPreferences(context).getString(USER_TOKEN, null);
        GlobalUser account = getGlobalUser(context);
        // A stored event token wins. Only when none is stored is the account's password token
        // used, and with neither the result is null. After a password sign-in with no event user
        // stored yet, for example, requests are signed with the account's token.
        return token != null || account == null ? token : account.getPasswordToken();
    }

    /**
     * Forgets the selected event, its user, token, settings and push registration; the account's
     * sign-in too unless keepAccount.
     */
    public static void clearSharedPref(Context context, boolean keepAccount) {
        SharedPreferences preferences = getPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        // Only keys that exist are visited, so the loop removes whatever is stored rather than a
        // fixed list. With keepAccount, "username" and "global_user" survive and everything else
        // is removed.
        for (String key : preferences.getAll().keySet()) {
            if (!keepAccount || !ACCOUNT_KEYS.contains(key)) {
                editor.remove(key);
            }
        }
        editor.apply();
    }

    public static boolean isCurrentUserAnExhibitor(Context context) {
        User user = getUser(context);
        return user != null && user.isExhibitor();
    }

    public static String getUsername(Context context) {
        return getPreferences(context).getString(USERNAME, null);
    }

    /**
     * Signed in without an account name.
     */
    public static boolean isGuestMode(Context context) {
        // A null name, an empty name and a name of only spaces all count as guest.
        return getUsername(context) == null || getUsername(context).trim().isEmpty();
    }

    public static void keepPasswordToken(Context context, String passwordToken) {
        getPreferences(context).edit().putString(USER_TOKEN, passwordToken).apply();
    }

    public static void keepUserSettings(Context context, CurrentUserSettings settings) {
        getPreferences(context).edit().putString(USER_SETTINGS, GSON.toJson(settings)).apply();
    }

    public static String getPushRegistrationId(Context context) {
        return getPreferences(context).getString(PUSH_REGISTRATION_ID, null);
    }

    public static void keepPushRegistrationId(Context context, String registrationId) {
        getPreferences(context).edit().putString(PUSH_REGISTRATION_ID, registrationId).apply();
    }

    /**
     * Another name than the stored one forgets the previous account first.
     */
    public static void keepUsername(Context context, String username) {
        // TextUtils.equals treats two nulls as equal. A first name written when none was stored
        // also counts as a change and logs out.
        if (!TextUtils.equals(username, getUsername(context))) {
            // Logging out clears the whole preferences file, including the old username. It has to
            // run before the new name is written, or the new name would be wiped too.
            WelreTorApplication.getInstance().setLoggedOut(true);
        }
        getPreferences(context).edit().putString(USERNAME, username).apply();
    }

    /**
     * The account signed in through SSO or the identity service, or null.
     */
    public static GlobalUser getGlobalUser(Context context) {
        String json = getPreferences(context).getString(GLOBAL_USER, null);
        return json == null ? null : GSON.fromJson(json, GlobalUser.class);
    }

    public static void setGlobalUser(Context context, GlobalUser globalUser) {
        getPreferences(context).edit().putString(GLOBAL_USER, GSON.toJson(globalUser)).apply();
    }

    /**
     * The app's bundle id, by which the SSO page knows the app.
     */
    public static String getBundleId(Context context) {
        return context.getPackageName();
    }
}
