/*
 * Keeps named sign-in flags in the private preferences file "login_flow_metrics". A caller loads a
 * tracker with getLoginFlowMetricsTracker, sets flags on it, and writes them back with save. The
 * in-memory map is a copy, so a flag that is set but not saved is lost. Two trackers loaded at the
 * same time overwrite each other's keys when they are saved.
 */
package me.welretor;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

/**
 * The steps the sign-in flow has taken so far, kept for its checkpoint metrics; each flag is false
 * until set and saved.
 */
public class LoginFlowMetricsTracker {

    /**
     * Maps each flag name to its value as read from the preferences file; a name that is absent
     * reads as false.
     */
    private final Map<String, Boolean> flags = new HashMap<>();

    private static SharedPreferences getPreferences(Context context) {
        return context.getApplicationContext().getSharedPreferences("login_flow_metrics", Context.MODE_PRIVATE);
    }

    @SuppressWarnings("unchecked")
    public static LoginFlowMetricsTracker getLoginFlowMetricsTracker(Context context) {
        LoginFlowMetricsTracker tracker = new LoginFlowMetricsTracker();
        // Every entry in the file is taken as a Boolean, and save only ever writes booleans there.
        tracker.flags.putAll((Map<String, Boolean>) getPreferences(context).getAll());
        return tracker;
    }

    public static void save(Context context, LoginFlowMetricsTracker tracker) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        // Writes every flag in the map, false ones too, so a flag set back to false replaces a
        // stored true.
        for (Map.Entry<String, Boolean> flag : tracker.flags.entrySet()) {
            editor.putBoolean(flag.getKey(), flag.getValue());
        }
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a tracker loaded right after already sees these values.
        editor.apply();
    }

    private boolean get(String flag) {
        // A missing or null entry gives false rather than failing on unboxing.
        return Boolean.TRUE.equals(flags.get(flag));
    }

    public boolean getInitialLogin() {
        return get("InitialLogin");
    }

    public void setInitialLogin(boolean initialLogin) {
        flags.put("InitialLogin", initialLogin);
    }

    public boolean getEnterPasswordActivityCalled() {
        return get("EnterPasswordActivityCalled");
    }

    public void setEnterPasswordActivityCalled(boolean called) {
        flags.put("EnterPasswordActivityCalled", called);
    }

    /**
     * Set by the email screen.
     */
    public boolean getEnterEmailActivityCalled() {
        return get("EnterEmailActivityCalled");
    }

    public void setEnterEmailActivityCalled(boolean called) {
        flags.put("EnterEmailActivityCalled", called);
    }

    public boolean getSSOLoginSuccess() {
        return get("SSOLoginSuccess");
    }

    public void setSSOLoginSuccess(boolean success) {
        flags.put("SSOLoginSuccess", success);
    }
}
