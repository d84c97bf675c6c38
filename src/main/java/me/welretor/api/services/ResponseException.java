package me.welretor.api.services;

import com.android.volley.VolleyError;

/**
 * An error the server answered in its envelope, or a network failure passed to handleNoNetwork.
 */
public class ResponseException extends VolleyError {

    private final int errorCode;

    /**
     * Code 0 marks an error without a server code: a network failure or an envelope lacking Error.
     */
    public ResponseException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
