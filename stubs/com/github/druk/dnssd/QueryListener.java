// Stand-in for com.github.druk.dnssd (RxDNSSD's dnssd module): one address record answering a query.
package com.github.druk.dnssd;

import java.net.InetAddress;

public interface QueryListener extends BaseListener {
    void queryAnswered(DNSSDService query, int flags, int ifIndex, String fullName, int rrtype, int rrclass, InetAddress address, int ttl);
}
