package me.welretor.analytics;

import android.content.Context;

import java.util.UUID;

import me.welretor.StateManager;
import me.welretor.WelreTorApplication;

/**
 * The usage session of the signed-in user: it starts at sign-in to an event and when the app
 * returns to the foreground, and ends when the app goes to the background or the user signs in
 * again. Metrics are sent with the current session.
 */
public class MetricSessionHandler {

    private static MetricSessionHandler instance;

    private final Context context;
    private String sessionId;
    private long startTime;

    private MetricSessionHandler(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized MetricSessionHandler getInstance(Context context) {
        // One per application context; metrics reach it through the application instance.
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new MetricSessionHandler(context);
        }
        return instance;
    }

    static String getCurrentSessionId() {
        return getInstance(WelreTorApplication.getInstance()).sessionId;
    }

    public void startSession() {
        sessionId = UUID.randomUUID().toString();
        startTime = System.currentTimeMillis();
        // The id is set before the start metric is sent, so that metric carries the new session.
        MetricBuilder.create("session", "start").track();
    }

    /**
     * Ends the current session, if one is running; inBackground tells that the app left the screen.
     */
    public void endSession(boolean inBackground) {
        if (sessionId != null) {
            // Duration is in milliseconds: started at 1000 and ended at 61000 gives 60000. The end
            // metric goes before the id is cleared, so it still carries this session.
            MetricBuilder.create("session", "end")
                    .addMetadata("Duration", System.currentTimeMillis() - startTime)
                    .addMetadata("Background", inBackground)
                    .track();
            sessionId = null;
        }
    }

    /**
     * Starts a session when none is running and the user is signed in to an event.
     */
    public void onAppReturnedToForeground() {
        if (sessionId == null && StateManager.getUser(context) != null) {
            startSession();
        }
    }

    public void onAppInBackGround() {
        endSession(true);
    }
}
