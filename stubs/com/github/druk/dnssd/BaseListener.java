// Stand-in for com.github.druk.dnssd (RxDNSSD's dnssd module): failure callback shared by all listeners.
package com.github.druk.dnssd;

public interface BaseListener {
    void operationFailed(DNSSDService service, int errorCode);
}
