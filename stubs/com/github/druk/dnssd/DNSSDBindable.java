// Stand-in for com.github.druk.dnssd (RxDNSSD's dnssd module): the variant that binds the system daemon;
// here it runs on the same mDNS engine (org.jmdns) as DNSSDEmbedded.
package com.github.druk.dnssd;

import android.content.Context;

public class DNSSDBindable extends DNSSD {
    public DNSSDBindable(Context context) {
        super();
    }
}
