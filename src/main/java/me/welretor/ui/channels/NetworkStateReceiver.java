/*
 * Forwards connectivity broadcasts to a listener as a single connected flag.
 */
package me.welretor.ui.channels;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

/**
 * Tells its listener, on each connectivity change, whether the device is connected.
 */
public class NetworkStateReceiver extends BroadcastReceiver {

    public interface NetworkChangeEventListener {
        void onReceive(boolean isConnected);
    }

    private final NetworkChangeEventListener listener;

    public NetworkStateReceiver(NetworkChangeEventListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts with any other action are ignored.
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            // The extra is true only when there is no network at all, so a missing extra counts as
            // connected.
            listener.onReceive(!intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false));
        }
    }
}
