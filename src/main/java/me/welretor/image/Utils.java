package me.welretor.image;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;

import me.welretor.R;
import me.welretor.ui.MainActivity;

public class Utils {

    /**
     * Whether sign-in goes through the identity service, which also serves recommendations.
     */
    public static boolean checkIdentityServiceSetting(Context context) {
        // This is read from a boolean resource, so it is fixed per build configuration, not per
        // user.
        return context.getResources().getBoolean(R.bool.identity_service_authentication);
    }

    public static void startMainActivity(Activity activity) {
        // The intent carries no flags, so the main screen opens on top of the caller.
        activity.startActivity(new Intent(activity, MainActivity.class));
    }

    /**
     * Whether none of the app's screens is in the foreground any more.
     */
    public static boolean isApplicationBroughtToBackground() {
        // getMyMemoryState fills in this process's state. Any importance other than foreground,
        // including merely visible, counts as background.
        ActivityManager.RunningAppProcessInfo processInfo = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(processInfo);
        return processInfo.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
    }
}
