/*
 * Browses the local network for _http._tcp services over DNS-SD and turns each resolved service
 * into a DeviceAccount queued on a DeviceSupportUploader. start holds a multicast lock, creates a
 * fresh uploader and starts one browse. Each found service is resolved, then its host name is
 * queried for A and AAAA records, and the first answer adds the account to the uploader's list and
 * schedules a sync. Every resolve and query operation is tracked, so stop can end them along with
 * the browse, the lock and the uploader. DNS-SD errors reach the listener as text.
 */
package com.pelvilor.manythingrecorder.account;

import android.app.Activity;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.github.druk.dnssd.BrowseListener;
import com.github.druk.dnssd.DNSSD;
import com.github.druk.dnssd.DNSSDBindable;
import com.github.druk.dnssd.DNSSDEmbedded;
import com.github.druk.dnssd.DNSSDException;
import com.github.druk.dnssd.DNSSDService;
import com.github.druk.dnssd.QueryListener;
import com.github.druk.dnssd.ResolveListener;
import com.pelvilor.manythingviewer.PelvilorCustom.PelvilorApplication;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Map;

public class MdnsDiscovery {
    static final String TAG = MdnsDiscovery.class.getSimpleName();
    final AccountListener listener;
    private DNSSDService browser;
    private final ArrayList<DNSSDService> operations = new ArrayList<>();
    private final String serviceType = "_http._tcp";
    DeviceSupportUploader deviceList;
    DNSSD dnssd;
    private Activity activity;
    private WifiManager.MulticastLock multicastLock;
    private volatile boolean running = false;

    public MdnsDiscovery(Activity activity, AccountListener accountListener) {
        this.listener = accountListener;
        this.activity = activity;
        // API levels below 16 use the embedded DNS-SD implementation; otherwise the bindable one
        // tied to this activity is used, except in the case below.
        if (Build.VERSION.SDK_INT < 16) {
            this.dnssd = new DNSSDEmbedded();
        } else if (Build.VERSION.RELEASE.contains("4.4.2") && Build.MANUFACTURER.toLowerCase().contains("samsung")) {
            // The bindable daemon is avoided on Samsung devices running 4.4.2
            this.dnssd = new DNSSDEmbedded();
        } else {
            this.dnssd = new DNSSDBindable(this.activity);
        }
    }

    public final void start() {
        // Repeated start calls while running do nothing; each real start replaces deviceList with
        // a new, empty uploader.
        if (!this.running) {
            this.running = true;
            this.listener.onConnected();
            this.deviceList = new DeviceSupportUploader(this.listener);
            WifiManager wifiManager = (WifiManager) PelvilorApplication.getAppContext().getSystemService("wifi");
            this.multicastLock = wifiManager.createMulticastLock("multicastLock");
            // With reference counting on, this one acquire is balanced by the single release in
            // stop.
            this.multicastLock.setReferenceCounted(true);
            this.multicastLock.acquire();
            this.listener.onWifiChanged(wifiManager);
            try {
                // The browser is created only when none exists; stop clears it, so the next start
                // browses again.
                if (this.browser == null) {
                    this.browser = this.dnssd.browse("_http._tcp", new BrowseListener() {
                        @Override
                        public final void serviceFound(DNSSDService service, int flags, int ifIndex, final String serviceName, final String regType, final String domain) {
                            String tag = MdnsDiscovery.TAG;
                            MdnsDiscovery.this.listener.onTimeout();
                            try {
                                // Resolve failures and lost services are ignored, so an account
                                // once listed stays in the list until the next start.
                                DNSSDService resolver = MdnsDiscovery.this.dnssd.resolve(flags, ifIndex, serviceName, regType, domain, new ResolveListener() {
                                    @Override
                                    public final void operationFailed(DNSSDService resolveService, int errorCode) {
                                    }

                                    @Override
                                    public final void serviceResolved(DNSSDService resolvedService, int resolvedFlags, int resolvedIfIndex, String fullName, final String hostName, int port, Map<String, String> txtRecord) {
                                        String tag = MdnsDiscovery.TAG;
                                        new StringBuilder("Resolved ").append(serviceName);
                                        try {
                                            final DeviceAccount deviceAccount = new DeviceAccount();
                                            deviceAccount.deviceName = serviceName;
                                            deviceAccount.serverUrl = hostName;
                                            // The port is stored in height, and isEnabled false
                                            // marks the account as not yet sent to the server.
                                            deviceAccount.height = port;
                                            deviceAccount.isEnabled = false;
                                            deviceAccount.useHttps = true;
                                            QueryListener queryListener = new QueryListener() {
                                                @Override
                                                public final void operationFailed(DNSSDService queryService, int errorCode) {
                                                }

                                                @Override
                                                public final void queryAnswered(DNSSDService queryService, int queryFlags, int queryIfIndex, String queryName, int rrtype, int rrclass, InetAddress inetAddress, int ttl) {
                                                    String tag = MdnsDiscovery.TAG;
                                                    new StringBuilder("Query address ").append(queryService);
                                                    if (inetAddress instanceof Inet4Address) {
                                                        new StringBuilder("Found ipv4 : ").append(hostName);
                                                        deviceAccount.mediaPath = inetAddress.getHostAddress();
                                                    } else if (inetAddress instanceof Inet6Address) {
                                                        new StringBuilder("Found ipv6 : ").append(hostName);
                                                    }
                                                    // Link-local IPv6 addresses go to the front of the list
                                                    if ((inetAddress instanceof Inet6Address) && "fe80".equals(inetAddress.getHostAddress().split("::")[0].toLowerCase())) {
                                                        deviceAccount.addressList.add(0, inetAddress);
                                                    } else {
                                                        deviceAccount.addressList.add(inetAddress);
                                                    }
                                                    DeviceSupportUploader deviceSupportUploader = MdnsDiscovery.this.deviceList;
                                                    synchronized (deviceSupportUploader.lock) {
                                                        // The A and the AAAA query report into the same
                                                        // account object, and equals is reflexive, so only
                                                        // the first answer adds and schedules; later answers
                                                        // still append addresses to the account already in
                                                        // the list.
                                                        if (!deviceSupportUploader.devices.contains(deviceAccount)) {
                                                            deviceSupportUploader.devices.add(deviceAccount);
                                                            deviceSupportUploader.scheduleSync();
                                                            return;
                                                        }
                                                    }
                                                }
                                            };
                                            // Record type 1 is A and 28 is AAAA, both in class 1
                                            // (IN); the two queries share one listener and
                                            // therefore one account.
                                            MdnsDiscovery.this.track(MdnsDiscovery.this.dnssd.queryRecord(0, resolvedIfIndex, hostName, 1, 1, queryListener));
                                            MdnsDiscovery.this.track(MdnsDiscovery.this.dnssd.queryRecord(0, resolvedIfIndex, hostName, 28, 1, queryListener));
                                        } catch (DNSSDException e) {
                                            MdnsDiscovery.this.listener.onError("DNSSD Error code: " + e.getErrorCode());
                                            e.toString();
                                        }
                                    }
                                });
                                // Tracking happens after the call returns, so track stops the
                                // operation at once if stop has already run.
                                MdnsDiscovery.this.track(resolver);
                            } catch (DNSSDException e) {
                                MdnsDiscovery.this.listener.onError("DNSSD Error code: " + e.getErrorCode());
                                e.toString();
                            }
                        }

                        @Override
                        public final void serviceLost(DNSSDService service, int flags, int ifIndex, String serviceName, String regType, String domain) {
                        }

                        @Override
                        public final void operationFailed(DNSSDService service, int errorCode) {
                            String tag = MdnsDiscovery.TAG;
                        }
                    });
                }
            } catch (DNSSDException e) {
                this.listener.onError("DNSSD Error code: " + e.getErrorCode());
                e.toString();
            }
        }
    }

    public final void stop() {
        if (this.running) {
            this.listener.onDisconnected();
            if (this.browser != null) {
                this.browser.stop();
                this.browser = null;
            }
            // The uploader is flagged rather than waited for, so a thread already past its delay
            // may still send its request.
            this.deviceList.stopped = true;
            if (this.multicastLock != null) {
                this.multicastLock.release();
                this.multicastLock = null;
            }
            // running is cleared before the operations are stopped, so any later track call stops
            // its own operation instead of adding it.
            this.running = false;
            synchronized (this.operations) {
                for (DNSSDService operation : this.operations) {
                    operation.stop();
                }
                this.operations.clear();
            }
        }
    }

    /**
     * Whether track runs before or after stop's sweep, the operation is stopped: either stop finds
     * it in operations, or track sees running false and stops it itself.
     */
    private void track(DNSSDService service) {
        synchronized (this.operations) {
            if (this.running) {
                this.operations.add(service);
                return;
            }
        }
        service.stop();
    }

    /**
     * Returns the uploader's live list, which discovery callbacks change under deviceList.lock;
     * calling before start or after stop throws IllegalStateException.
     */
    public final ArrayList<DeviceAccount> getDevices() {
        if (this.running && this.deviceList != null) {
            return this.deviceList.devices;
        }
        throw new IllegalStateException("Discovery has not started yet.");
    }
}
