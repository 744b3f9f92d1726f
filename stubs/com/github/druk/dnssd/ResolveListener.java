// Stand-in for com.github.druk.dnssd (RxDNSSD's dnssd module): a service resolved to host, port and TXT record.
package com.github.druk.dnssd;

import java.util.Map;

public interface ResolveListener extends BaseListener {
    void serviceResolved(DNSSDService resolver, int flags, int ifIndex, String fullName, String hostName, int port, Map<String, String> txtRecord);
}
