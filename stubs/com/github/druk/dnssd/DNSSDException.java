// Stand-in for com.github.druk.dnssd (RxDNSSD's dnssd module): a DNS-SD failure with its error code.
package com.github.druk.dnssd;

public class DNSSDException extends Exception {
    private final int errorCode;

    public DNSSDException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
