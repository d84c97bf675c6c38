package me.welretor.ui;

import android.os.Bundle;

/**
 * Holds the callback through which a data sync reports its state.
 */
public class SyncStatusUpdaterFragment {

    /**
     * Called on the main thread: onRunning when the sync starts, then onSuccess or onError.
     */
    public interface OnFinishedCallback {
        void onRunning();

        void onSuccess(Bundle resultData);

        void onError(Bundle resultData);
    }
}
