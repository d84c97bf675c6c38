/*
 * Callback for requests started from the event picker, where an indicator dialog fragment may be
 * showing. Success goes straight to onResult and leaves the indicator alone. Server errors and
 * every Volley error go through failed. failed dismisses the indicator if it finds one, shows a
 * sign-in error toast, and then calls onError.
 */
package me.welretor.api.network;

import android.app.Activity;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.android.volley.VolleyError;

import me.welretor.R;
import me.welretor.SignInEventPickerActivity;
import me.welretor.api.impl.base.ApiResponse;
import me.welretor.api.services.ResponseException;

/**
 * For a request whose progress the event picker's indicator shows: the answer goes to onResult; a
 * server or network error takes the indicator down, tells the user and goes to onError.
 */
public abstract class NetworkRequestFabIndicatorCallback<T> extends NetworkRequestCallBack<T> {

    private final Activity mActivity;

    public NetworkRequestFabIndicatorCallback(Activity activity) {
        mActivity = activity;
    }

    public abstract void onResult(ApiResponse<T> result);

    public abstract void onError(ResponseException ex);

    @Override
    protected void handleResponse(ApiResponse<T> response) {
        onResult(response);
    }

    @Override
    protected void handleServerError(ResponseException error) {
        super.handleServerError(error);
        failed(error);
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        super.onErrorResponse(error);
        // Unlike the base class, any Volley error counts as a failure here, not just a missing
        // connection; the message is wrapped with code 0.
        failed(new ResponseException(0, error.getMessage()));
    }

    private void failed(ResponseException error) {
        // The lookup needs the support fragment manager; for a plain Activity the indicator is
        // left alone, but the toast and onError still happen.
        if (mActivity instanceof FragmentActivity) {
            DialogFragment indicator = (DialogFragment) ((FragmentActivity) mActivity).getSupportFragmentManager()
                    .findFragmentByTag(SignInEventPickerActivity.EVENT_PICKER_DIALOG_TAG);
            // Both checks are needed: the tag may find no fragment, and a found fragment may have
            // no dialog.
            if (indicator != null && indicator.getDialog() != null) {
                indicator.getDialog().dismiss();
            }
        }
        Toast.makeText(mActivity, R.string.error_signing_in, Toast.LENGTH_SHORT).show();
        onError(error);
    }
}
