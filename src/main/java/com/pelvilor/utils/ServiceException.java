/*
 * Checked exception that carries a ServiceError built from a numeric code and message. The
 * Exception message is taken from that error, with an optional wrapped cause.
 */
package com.pelvilor.utils;

public final class ServiceException extends Exception {
    ServiceError error;

    private ServiceException(ServiceError error) {
        this(error, null);
    }


    private ServiceException(ServiceError error, Exception wrappedex) {
        super(error.message, wrappedex);
        this.error = error;
    }

    public ServiceException(int code, String msg) {
        this(new ServiceError(code, msg));
    }

    public ServiceException(int code, String msg, Exception wrappedex) {
        this(new ServiceError(code, msg), wrappedex);
    }

}
