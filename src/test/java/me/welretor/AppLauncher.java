package me.welretor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import backend.BackendServer;

/**
 * Starts the app as Android does, against the backend stand-in and its sample data, and prints
 * each screen it opens until one waits for the user: mvn -q test -Dtest=AppLauncher
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        BackendServer server = TestBackend.start();
        Context app = WelreTorApplication.getInstance();
        // Follows the launch intent, then each activity the current screen starts, until a screen
        // starts none.
        for (Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()); intent != null; ) {
            // setup() runs create, start and resume, so a screen that moves on during any of them
            // is followed.
            Activity screen = Robolectric.buildActivity((Class<Activity>) shadowOf(intent).getIntentClass(), intent).setup().get();
            System.out.println("Screen: " + screen.getClass().getSimpleName() + " \"" + screen.getTitle() + "\"");
            intent = shadowOf(screen).getNextStartedActivity();
        }
        server.stop();
    }
}
