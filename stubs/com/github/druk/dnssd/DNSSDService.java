// Stand-in for com.github.druk.dnssd (RxDNSSD's dnssd module): a running browse, resolve or query.
package com.github.druk.dnssd;

public interface DNSSDService {
    void stop();
}
