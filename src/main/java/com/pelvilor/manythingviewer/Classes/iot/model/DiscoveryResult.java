/*
 * Map of discovery components keyed by device id, each holding service, info and reachability
 * sections, which getDevices turns into DiscoveredDevice objects. The source string of each
 * service picks the subclass: onvif yields an OnvifDevice marked as supporting DHCP, arp and
 * hikvision yield a NetworkDevice, and anything else a plain DiscoveredDevice. Components whose
 * service is not online are skipped, and address fields are copied straight from the service.
 */
package com.pelvilor.manythingviewer.Classes.iot.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import lib.core.discovery.model.DiscoveredDevice;
import lib.core.discovery.model.network.NetworkDevice;
import lib.core.discovery.model.onvif.OnvifDevice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DiscoveryResult extends HashMap<String, DiscoveryResult.Component> {
    public final String TAG = DiscoveryResult.class.getSimpleName();
    public final String SOURCE_ONVIF = "onvif";
    public final String SOURCE_ARP = "arp";
    public final String SOURCE_HIKVISION = "hikvision";

    public class Component {
        @Expose
        @SerializedName("service")
        public Service service;
        @Expose
        @SerializedName("info")
        public Info info;
        @Expose
        @SerializedName("reachability")
        public Reachability reachability;
        public Info getInfo() { return info; }
        public Reachability getReachability() { return reachability; }
        public Service getService() { return service; }
    }

    /**
     * The null checks send a missing source to the plain DiscoveredDevice branch, like any unknown
     * source.
     */
    private DiscoveredDevice getDeviceFromService(Service service) {
        if(service.getSource() != null && SOURCE_ONVIF.equals(service.getSource())) {
            OnvifDevice onvifDevice = new OnvifDevice();
            onvifDevice.dhcpSupported = true;
            return onvifDevice;
        } else if(service.getSource() != null && SOURCE_ARP.equals(service.getSource())) {
            return new NetworkDevice();
        } else if(service.getSource() != null && SOURCE_HIKVISION.equals(service.getSource())) {
            return new NetworkDevice();
        } else {
            return new DiscoveredDevice();
        }
    }

    /**
     * Copies serial and model as they are, including null values, unlike the shadow info update,
     * which skips empty ones.
     */
    private void updateInfo(DiscoveredDevice device, String id) {
        if(device == null) {
            return;
        }

        Info info = this.get(id).getInfo();
        if(info == null) {
            return;
        }
        device.serialNumber = info.getSerial();
        device.model = info.getModel();
    }

    public List<DiscoveredDevice> getDevices() {
        List<DiscoveredDevice> list = new ArrayList<>();
        for(String id : this.keySet()) {
            Service service = this.get(id).getService();
            // A null or false online flag skips the entry, so only components marked online reach
            // the list.
            if(service.getOnline() == null ||!service.getOnline()) continue;
            DiscoveredDevice device = getDeviceFromService(service);
            updateInfo(device, id);

            device.id = id;
            device.name = service.getName();
            device.hostname = service.getHostname();
            device.port = service.getPort();
            device.ip = service.getIp();
            device.macAddress = service.getMacAddress();
            device.ipv4 = service.getIpv4();

            // workaround for discovers with IPv6 in "ip" field
            if(service.getIpv6() != null && !service.getIpv6().isEmpty()) device.ipv6 = service.getIpv6();
            else if(service.getIp() != null && !service.getIp().isEmpty() && service.getIp().toLowerCase().contains("fe80::")) device.ipv6 = service.getIp();

            list.add(device);
        }
        return list;
    }

    /**
     * Looks the entry up by the device's hostname, not its id, so it only matches when a component
     * key equals that hostname; any missing piece gives false.
     */
    public boolean isSameSource(DiscoveredDevice device, String source) {
        if(source != null && this.get(device.hostname) != null && this.get(device.hostname).getService() != null) return source.equals(this.get(device.hostname).getService().getSource());
        return false;
    }
}
