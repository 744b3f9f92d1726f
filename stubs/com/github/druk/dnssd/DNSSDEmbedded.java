// Stand-in for com.github.druk.dnssd (RxDNSSD's dnssd module): the embedded variant, on org.jmdns.
package com.github.druk.dnssd;

public class DNSSDEmbedded extends DNSSD {
    public DNSSDEmbedded() {
        super();
    }
}
