/*
 * Base listener for one Volley request whose body parses to an ApiResponse. onResponse routes on
 * the envelope's IsSuccess flag. onErrorResponse logs every transport error and forwards only
 * NoConnectionError to handleNoNetwork. Subclasses implement handleResponse and may override the
 * two error hooks, which by default only log.
 */
package me.welretor.api.network;

import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import me.welretor.api.impl.base.ApiResponse;
import me.welretor.api.services.ResponseException;
import me.welretor.util.DDLog;

/**
 * Receives one server call: a successful envelope goes to handleResponse, an envelope whose
 * IsSuccess is false to handleServerError, and Volley's own errors to onErrorResponse.
 */
public abstract class NetworkRequestCallBack<T> implements Response.Listener<ApiResponse<T>>, Response.ErrorListener {

    protected abstract void handleResponse(ApiResponse<T> response);

    @Override
    public void onResponse(ApiResponse<T> response) {
        if (response.isSuccess()) {
            handleResponse(response);
        } else {
            // getError never returns null, so this hook always gets an exception, with code 0 when
            // the envelope had no error object.
            handleServerError(response.getError());
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        DDLog.e("Request failed", error);
        if (error instanceof NoConnectionError) {
            // A missing connection has no server error code, so the code is 0 and the message is
            // Volley's.
            handleNoNetwork(new ResponseException(0, error.getMessage()));
        }
    }

    protected void handleServerError(ResponseException error) {
        DDLog.e("Server error " + error.getErrorCode() + ": " + error.getMessage());
    }

    protected void handleNoNetwork(ResponseException error) {
        DDLog.e("No network: " + error.getMessage());
    }
}
