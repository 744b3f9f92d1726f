// Stand-in for com.github.druk.dnssd (RxDNSSD's dnssd module): DNS-SD browse, resolve and address
// queries, handed on to org.jmdns:jmdns, which does the multicast DNS work. Listeners are called on
// background threads, as with the real library.
package com.github.druk.dnssd;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;

public abstract class DNSSD {
    /** Bonjour error codes (dns_sd.h). */
    static final int ERROR_UNKNOWN = -65537;
    static final int ERROR_TIMEOUT = -65568;

    private static final String DOMAIN = "local.";
    private static final long RESOLVE_TIMEOUT_MS = 6000;
    private static final int TTL = 120;
    private static final int RR_TYPE_A = 1;
    private static final int RR_TYPE_AAAA = 28;

    private JmDNS jmdns;
    private int activeBrowses;
    /** Addresses learnt from resolved services, by host name, answered by queryRecord. */
    private final Map<String, List<InetAddress>> hostAddresses = new ConcurrentHashMap<>();
    private final ExecutorService executor = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "dnssd");
        thread.setDaemon(true);
        return thread;
    });

    protected DNSSD() {
    }

    private synchronized JmDNS engine() throws DNSSDException {
        if (jmdns == null) {
            try {
                jmdns = JmDNS.create(multicastAddress());
            } catch (IOException e) {
                throw new DNSSDException(ERROR_UNKNOWN, "mDNS start failed: " + e);
            }
        }
        return jmdns;
    }

    /**
     * The first IPv4 address of an interface that is up and does multicast and is not loopback (the
     * Wi-Fi interface on a phone); null lets JmDNS choose.
     */
    private static InetAddress multicastAddress() {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!networkInterface.isUp() || networkInterface.isLoopback() || !networkInterface.supportsMulticast()) {
                    continue;
                }
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    if (address instanceof Inet4Address) {
                        return address;
                    }
                }
            }
        } catch (SocketException ignored) {
        }
        return null;
    }

    private synchronized void releaseBrowse() {
        if (--activeBrowses <= 0 && jmdns != null) {
            final JmDNS closing = jmdns;
            jmdns = null;
            activeBrowses = 0;
            executor.execute(() -> {
                try {
                    closing.close();
                } catch (IOException ignored) {
                }
            });
        }
    }

    private static String fullType(String regType, String domain) {
        String type = regType.endsWith(".") ? regType : regType + ".";
        return type + (domain == null || domain.isEmpty() ? DOMAIN : domain);
    }

    private void remember(ServiceInfo info) {
        if (info == null || info.getServer() == null) {
            return;
        }
        List<InetAddress> addresses = new ArrayList<>();
        Collections.addAll(addresses, info.getInet4Addresses());
        Collections.addAll(addresses, info.getInet6Addresses());
        if (!addresses.isEmpty()) {
            hostAddresses.put(info.getServer(), addresses);
        }
    }

    /** Browses for services of regType (for example "_http._tcp") in the local domain. */
    public DNSSDService browse(String regType, final BrowseListener listener) throws DNSSDException {
        final JmDNS engine = engine();
        synchronized (this) {
            activeBrowses++;
        }
        final String type = fullType(regType, DOMAIN);
        final String foundType = regType.endsWith(".") ? regType : regType + ".";
        final DNSSDService[] holder = new DNSSDService[1];
        final ServiceListener serviceListener = new ServiceListener() {
            @Override
            public void serviceAdded(ServiceEvent event) {
                listener.serviceFound(holder[0], 0, 0, event.getName(), foundType, DOMAIN);
            }

            @Override
            public void serviceRemoved(ServiceEvent event) {
                listener.serviceLost(holder[0], 0, 0, event.getName(), foundType, DOMAIN);
            }

            @Override
            public void serviceResolved(ServiceEvent event) {
                remember(event.getInfo());
            }
        };
        holder[0] = new DNSSDService() {
            private boolean stopped;

            @Override
            public void stop() {
                synchronized (this) {
                    if (stopped) {
                        return;
                    }
                    stopped = true;
                }
                engine.removeServiceListener(type, serviceListener);
                releaseBrowse();
            }
        };
        engine.addServiceListener(type, serviceListener);
        return holder[0];
    }

    /** Resolves one found service to its host name, port and TXT record. */
    public DNSSDService resolve(int flags, final int ifIndex, final String serviceName, final String regType, final String domain, final ResolveListener listener) throws DNSSDException {
        final JmDNS engine = engine();
        final boolean[] stopped = new boolean[1];
        final DNSSDService service = () -> stopped[0] = true;
        executor.execute(() -> {
            ServiceInfo info = engine.getServiceInfo(fullType(regType, domain), serviceName, true, RESOLVE_TIMEOUT_MS);
            if (stopped[0]) {
                return;
            }
            if (info == null || !info.hasData()) {
                listener.operationFailed(service, ERROR_TIMEOUT);
                return;
            }
            remember(info);
            Map<String, String> txtRecord = new HashMap<>();
            Enumeration<String> names = info.getPropertyNames();
            while (names.hasMoreElements()) {
                String name = names.nextElement();
                txtRecord.put(name, info.getPropertyString(name));
            }
            listener.serviceResolved(service, 0, ifIndex, info.getQualifiedName(), info.getServer(), info.getPort(), txtRecord);
        });
        return service;
    }

    /**
     * Answers an address query (rrtype 1 = A, 28 = AAAA) for a host name with the addresses that
     * mDNS gave when the host's service was resolved. With no known address no answer comes.
     */
    public DNSSDService queryRecord(int flags, final int ifIndex, final String fullName, final int rrtype, final int rrclass, final QueryListener listener) throws DNSSDException {
        final boolean[] stopped = new boolean[1];
        final DNSSDService service = () -> stopped[0] = true;
        executor.execute(() -> {
            List<InetAddress> addresses = hostAddresses.get(fullName);
            if (addresses == null) {
                return;
            }
            for (InetAddress address : addresses) {
                if (stopped[0]) {
                    return;
                }
                boolean v4 = address instanceof Inet4Address;
                if ((rrtype == RR_TYPE_A && v4) || (rrtype == RR_TYPE_AAAA && !v4)) {
                    listener.queryAnswered(service, 0, ifIndex, fullName, rrtype, rrclass, address, TTL);
                }
            }
        });
        return service;
    }
}
