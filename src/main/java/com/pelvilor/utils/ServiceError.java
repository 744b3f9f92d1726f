package com.pelvilor.utils;

/**
 * A failed service call: the code the service answered with and its message.
 */
public final class ServiceError {
    public final int code;
    public final String message;

    public ServiceError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    @Override
    public String toString() {
        return code + ": " + message;
    }
}
