/*
 * Ties a dump download to a sync status callback. The callback hears onRunning when this object is
 * built, onSuccess after store finishes in an AsyncTask, and onError on a server error or any
 * Volley error. Subclasses supply only store, which runs on a background thread and so may write
 * the database.
 */
package me.welretor.api.model.v2.services;

import android.content.ContentResolver;
import android.os.AsyncTask;
import android.os.Bundle;

import com.android.volley.VolleyError;

import me.welretor.WelreTorApplication;
import me.welretor.api.impl.base.ApiResponse;
import me.welretor.api.network.NetworkRequestCallBack;
import me.welretor.api.services.ResponseException;
import me.welretor.ui.SyncStatusUpdaterFragment;

/**
 * Receives a dump, stores it in the local database off the main thread, and reports to the
 * callback on the main thread.
 */
abstract class DumpCallback<T> extends NetworkRequestCallBack<T> {

    private final SyncStatusUpdaterFragment.OnFinishedCallback mCallback;

    DumpCallback(SyncStatusUpdaterFragment.OnFinishedCallback callback) {
        mCallback = callback;
        // Called in the constructor, so the status shows running before the request is sent.
        callback.onRunning();
    }

    abstract void store(ContentResolver contentResolver, T dump);

    @Override
    protected void handleResponse(final ApiResponse<T> response) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                store(WelreTorApplication.getInstance().getContentResolver(), response.getValue());
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // onPostExecute runs on the main thread and only after store has returned.
                mCallback.onSuccess(new Bundle());
            }
        }.execute();
    }

    @Override
    protected void handleServerError(ResponseException error) {
        super.handleServerError(error);
        // Reported after the base class has logged it; the Bundle carries no details.
        mCallback.onError(new Bundle());
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        super.onErrorResponse(error);
        // Every Volley error ends in onError here, whether or not a connection exists; the base
        // class alone decides whether handleNoNetwork also runs.
        mCallback.onError(new Bundle());
    }
}
