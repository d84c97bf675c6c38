package me.welretor.gcm;

import android.app.Activity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

import me.welretor.R;
import me.welretor.StateManager;
import me.welretor.WelreTorApplication;
import me.welretor.util.DDLog;

/**
 * Registers the device for push notifications.
 */
public class GcmUtils {

    /**
     * Whether the device has the Play services that push needs.
     */
    public static boolean checkPlayServices(Activity activity) {
        // Any result other than SUCCESS counts as unavailable, including states the user could
        // resolve.
        return GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity) == ConnectionResult.SUCCESS;
    }

    /**
     * Registers with the app's sender id off the main thread and stores the registration id.
     */
    public static void registerInBackground(final GoogleCloudMessaging gcm) {
        // The application is taken on the calling thread, so the worker needs no context of its
        // own.
        final WelreTorApplication application = WelreTorApplication.getInstance();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // register blocks on the network, which is why it runs on its own thread. On
                // failure nothing is stored, and nothing here retries.
                try {
                    StateManager.keepPushRegistrationId(application, gcm.register(application.getString(R.string.gcm_sender_id)));
                } catch (IOException e) {
                    DDLog.e("Push registration failed", e);
                }
            }
        }).start();
    }
}
