/*
 * Shows an indeterminate progress dialog as soon as the callback is built, so it must be created
 * on the main thread just before the request is sent. Each outcome dismisses the dialog before
 * calling onResult or onError, so those handlers find it already gone.
 */
package me.welretor.api.network;

import android.app.Activity;
import android.app.ProgressDialog;

import com.android.volley.VolleyError;

import me.welretor.api.impl.base.ApiResponse;
import me.welretor.api.services.ResponseException;

/**
 * Shows a progress dialog with the given message while the request runs; the answer goes to
 * onResult, a server or network error to onError.
 */
public abstract class NetworkRequestProgressDialogCallback<T> extends NetworkRequestCallBack<T> {

    private final ProgressDialog mProgressDialog;

    public NetworkRequestProgressDialogCallback(Activity activity, int messageRes) {
        // The final true makes the dialog indeterminate, and the message comes from the string
        // resource.
        mProgressDialog = ProgressDialog.show(activity, null, activity.getString(messageRes), true);
    }

    public abstract void onResult(ApiResponse<T> result);

    public abstract void onError(ResponseException ex);

    @Override
    protected void handleResponse(ApiResponse<T> response) {
        mProgressDialog.dismiss();
        onResult(response);
    }

    @Override
    protected void handleServerError(ResponseException error) {
        super.handleServerError(error);
        mProgressDialog.dismiss();
        onError(error);
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        super.onErrorResponse(error);
        mProgressDialog.dismiss();
        // Any Volley error, including a missing connection, ends here with code 0 after the base
        // class has logged it.
        onError(new ResponseException(0, error.getMessage()));
    }
}
