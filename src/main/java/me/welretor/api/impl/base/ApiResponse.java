/*
 * Holds the server's envelope as parsed from its reply; callers check isSuccess before reading the
 * value, and getError turns the error part into a ResponseException.
 */
package me.welretor.api.impl.base;

import me.welretor.api.services.ResponseException;

/**
 * The server's envelope: {"Value": ..., "IsSuccess": true} or {"IsSuccess": false, "Error": {...}}.
 */
public class ApiResponse<T> {

    private T value;
    private boolean isSuccess;
    private Error error;

    private static class Error {
        private int code;
        private String message;
    }

    public T getValue() {
        return value;
    }

    public boolean isSuccess() {
        return isSuccess;
    }

    public ResponseException getError() {
        // With no error object the result is still non-null, with code 0 and a null message.
        return error == null ? new ResponseException(0, null) : new ResponseException(error.code, error.message);
    }
}
