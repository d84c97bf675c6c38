package me.welretor.ibeacon;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The service that ranges the event's beacons while the app is signed in to an event. Beacons are a
 * device part that cannot be had here, so it only runs.
 */
public class BeaconService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // If the system kills the process, the service is not recreated until something starts it
        // again.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Null makes the service start-only; binding to it yields nothing.
        return null;
    }
}
