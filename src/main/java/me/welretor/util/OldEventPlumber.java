package me.welretor.util;

import android.content.Context;

/**
 * Wipes the previous event's local data (its downloaded configuration and assets) off the main
 * thread, then tells the listener, on that other thread.
 */
public class OldEventPlumber {

    public interface EventCleanerListener {
        void onCleaningComplete();
    }

    private final Context mContext;
    private final EventCleanerListener mListener;

    public OldEventPlumber(Context context, EventCleanerListener listener) {
        // The application context, so the worker thread does not hold an activity.
        mContext = context.getApplicationContext();
        mListener = listener;
    }

    public void clean() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                CloudConfigFileManager.deleteDownloadedConfig(mContext);
                // Called on the worker thread, so a listener that touches views has to move to the
                // main thread itself.
                mListener.onCleaningComplete();
            }
        }).start();
    }
}
