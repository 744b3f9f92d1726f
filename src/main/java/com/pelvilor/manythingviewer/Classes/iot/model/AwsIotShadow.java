/*
 * Gson model of a device shadow document, nested as state, then reported, which holds a bucket
 * string, a discovery data string and a map of device entries keyed by id. TAG is transient so
 * Gson leaves it out of the document. The top-level accessors walk state and reported with null
 * checks and fall back to an empty string, an empty map, null or a silent no-op when any link is
 * missing. updateDevice copies shadow info and channels onto a discovered device, while
 * updateDeviceShadow merges an incoming device entry into the reported map.
 */
package com.pelvilor.manythingviewer.Classes.iot.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import lib.core.app.common.shadow.ShadowModel;
import lib.core.discovery.model.ChannelInfo;
import lib.core.discovery.model.DiscoveredDevice;
import lib.core.discovery.model.onvif.OnvifDevice;

import java.util.HashMap;
import java.util.Map;

public class AwsIotShadow implements ShadowModel {
    @Expose
    @SerializedName("state")
    public State state;

    public final transient String TAG = AwsIotShadow.class.getSimpleName();

    /**
     * reported stays null when the JSON has no reported key, which is why every outer accessor
     * checks it before use.
     */
    public static class State {
        @Expose
        @SerializedName("reported")
        public Reported reported;
        public Reported getReported() { return reported; }
        public void setReported(Reported reported) { this.reported = reported; }
    }
    /**
     * devices starts as an empty map when built by the constructor, but setDevices accepts null,
     * so readers check it again.
     */
    public static class Reported {
        @Expose
        @SerializedName("bucket")
        public String bucket;
        @Expose
        @SerializedName("discoveryData")
        public String discoveryData;
        @Expose
        @SerializedName("devices")
        public HashMap<String, Device> devices = new HashMap<>();
        public String getBucket() { return bucket; }
        public void setBucket(String bucket) { this.bucket = bucket; }
        public String getDiscoveryData() { return discoveryData; }
        public void setDiscoveryData(String discoveryData) { this.discoveryData = discoveryData; }
        public HashMap<String, Device> getDevices() { return devices; }
        public void setDevices(HashMap<String, Device> devices) { this.devices = devices; }
    }
    /**
     * updateDeviceShadow merges only type, info, channels and authentication into an existing
     * entry; credentials, reachability, actions, addByIP and the time zone fields are kept from
     * the first entry stored for that id.
     */
    public static class Device {
        @Expose
        @SerializedName("type")
        public String type;
        @Expose
        @SerializedName("credentials")
        public Credentials credentials;
        @Expose
        @SerializedName("info")
        public Info info;
        @Expose
        @SerializedName("reachability")
        public Reachability reachability;
        @Expose
        @SerializedName("authentication")
        public Authentication authentication;
        @Expose
        @SerializedName("actions")
        public Actions actions;
        @Expose
        @SerializedName("channels")
        public HashMap<String, Channel> channels = new HashMap<>();
        @Expose
        @SerializedName("addByIP")
        public AddByIP addByIP;
        @Expose
        @SerializedName("timezonePOSIX")
        public String timezonePosix;
        @Expose
        @SerializedName("tz")
        public String tz;

        public Credentials getCredentials() { return credentials; }
        public void setCredentials(Credentials credentials) { this.credentials = credentials; }
        public Info getInfo() { return info; }
        public void setInfo(Info info) { this.info = info; }
        public Reachability getReachability() { return reachability; }
        public void setReachability(Reachability reachability) { this.reachability = reachability; }
        public Authentication getAuthentication() { return authentication; }
        public void setAuthentication(Authentication authentication) { this.authentication = authentication; }
        public Actions getActions() { return actions; }
        public void setActions(Actions actions) { this.actions = actions; }
        public HashMap<String, Channel> getChannels() { return channels; }
        /**
         * Merges rather than replaces: each incoming entry is put into the existing map, so ids
         * absent from the argument keep their old channels and matching ids are overwritten. For
         * example, existing {a, b} with argument {b', c} becomes {a, b', c}. A null argument
         * throws NullPointerException.
         */
        public void setChannels(HashMap<String, Channel> channels) {
            for(String id : channels.keySet()) {
                Channel ch = channels.get(id);
                this.channels.put(id, ch);
            }
        }
        public AddByIP getAddByIP() { return addByIP; }
        public void setAddByIP(AddByIP addByIP) { this.addByIP = addByIP; }
        public String getTimezonePosix() { return timezonePosix; }
        public void setTimezonePosix(String timezonePosix) { this.timezonePosix = timezonePosix; }
        public String getTz() { return tz; }
        public void setTz(String tz) { this.tz = tz; }
        public String getType() { return type; }
        /**
         * A null type is ignored and the previous value kept, so a merge from a device without a
         * type cannot blank it out.
         */
        public void setType(String type) {
            if(type != null) this.type = type;
        }
    }
    public static class Credentials {
        @Expose
        @SerializedName("username")
        public String username;
        @Expose
        @SerializedName("password")
        public String password;
        public String getUsername() { return username; }
        public void setUsername(String username) { this.username = username; }
        public String getPassword() { return password; }
        public void setPassword(String password) { this.password = password; }
    }
    public class Info {
        @Expose
        @SerializedName("manufacturer")
        public String manufacturer;
        @Expose
        @SerializedName("dhcp_enabled")
        public String dhcp_enabled;
        @Expose
        @SerializedName("serial")
        public String serial;
        @Expose
        @SerializedName("deviceType")
        public String deviceType;
        @Expose
        @SerializedName("firmwareVersion")
        public String firmwareVersion;
        @Expose
        @SerializedName("lastResponseCode")
        public Integer lastResponseCode;
        @Expose
        @SerializedName("model")
        public String model;
        public String getManufacturer() { return manufacturer; }
        public void setManufacturer(String manufacturer) { this.manufacturer = manufacturer; }
        public String getDhcp_enabled() { return dhcp_enabled; }
        public void setDhcp_enabled(String dhcp_enabled) { this.dhcp_enabled = dhcp_enabled; }
        public String getSerial() { return serial; }
        public void setSerial(String serial) { this.serial = serial; }
        public String getModel() { return model; }
        public void setModel(String model) { this.model = model; }
        public String getDeviceType() { return deviceType; }
        public void setDeviceType(String deviceType) { this.deviceType = deviceType; }
        public String getFirmwareVersion() { return firmwareVersion; }
        public void setFirmwareVersion(String firmwareVersion) { this.firmwareVersion = firmwareVersion; }
        public Integer getLastResponseCode() { return lastResponseCode; }
        public void setLastResponseCode(Integer lastResponseCode) { this.lastResponseCode = lastResponseCode; }
        /**
         * Copies only non-empty strings onto the discovered device, so blank shadow values never
         * overwrite discovered ones. dhcp_enabled is parsed with Boolean.valueOf, so any text
         * other than a case-insensitive "true" gives false, and it is applied only to an
         * OnvifDevice whose dhcpSupported is set.
         */
        public void update(DiscoveredDevice device) {
            if(device == null) {
                return;
            }
            if(getFirmwareVersion() != null && !getFirmwareVersion().isEmpty()) device.firmwareVersion = getFirmwareVersion();
            if(getManufacturer() != null && !getManufacturer().isEmpty()) device.manufacturer = getManufacturer();
            if(getModel() != null && !getModel().isEmpty()) device.model = getModel();
            if(getSerial() != null && !getSerial().isEmpty()) device.serialNumber = getSerial();
            if(getDhcp_enabled() != null && device instanceof OnvifDevice) {
                OnvifDevice od = (OnvifDevice) device;
                boolean dhcpEnabled = Boolean.valueOf(getDhcp_enabled());
                if(od.dhcpSupported) od.dhcpEnabled = dhcpEnabled;
            }
        }
    }
    public class Reachability {
        @Expose
        @SerializedName("tested")
        public Boolean tested;
        @Expose
        @SerializedName("timeTested")
        public Integer timeTested;
        @Expose
        @SerializedName("reachable")
        public Boolean reachable;
        @Expose
        @SerializedName("ip")
        public String ip;
        public Boolean getTested() { return tested; }
        public void setTested(Boolean tested) { this.tested = tested; }
        public Integer getTimeTested() { return timeTested; }
        public void setTimeTested(Integer timeTested) { this.timeTested = timeTested; }
        public Boolean getReachable() { return reachable; }
        public void setReachable(Boolean reachable) { this.reachable = reachable; }
        public String getIp() { return ip; }
        public void setIp(String ip) { this.ip = ip; }
    }
    public class Authentication {
        @Expose
        @SerializedName("authenticated")
        public Boolean authenticated;
        @Expose
        @SerializedName("needsActivation")
        public Boolean needsActivation;
        @Expose
        @SerializedName("tested")
        public Boolean tested;
        @Expose
        @SerializedName("timeTested")
        public Integer timeTested;
        public Boolean getAuthenticated() { return authenticated; }
        public void setAuthenticated(Boolean authenticated) { this.authenticated = authenticated; }
        public Boolean getTested() { return tested; }
        public void setTested(Boolean tested) { this.tested = tested; }
        public Integer getTimeTested() { return timeTested; }
        public void setTimeTested(Integer timeTested) { this.timeTested = timeTested; }
        public Boolean needsActivation() { return needsActivation; }
        public void setNeedsActivation(Boolean needsActivation) { this.needsActivation = needsActivation; }
    }
    public static class Actions {
        @Expose
        @SerializedName("install")
        public Boolean install;
        @Expose
        @SerializedName("uninstall")
        public Boolean uninstall;
        @Expose
        @SerializedName("authenticate")
        public Boolean authenticate;
        public Boolean getInstall() { return install; }
        public void setInstall(Boolean install) { this.install = install; }
        public Boolean getUninstall() { return uninstall; }
        public void setUninstall(Boolean uninstall) { this.uninstall = uninstall; }
        public Boolean getAuthenticate() { return authenticate; }
        public void setAuthenticate(Boolean authenticate) { this.authenticate = authenticate; }
    }
    public static class Channel {
        @Expose
        @SerializedName("id")
        public String id;
        @Expose
        @SerializedName("apiHost")
        public String apiHost;
        @Expose
        @SerializedName("apiKey")
        public String apiKey;
        @Expose
        @SerializedName("active")
        public Boolean active;
        @Expose
        @SerializedName("selected")
        public Boolean selected;
        @Expose
        @SerializedName("userId")
        public String userId;
        @Expose
        @SerializedName("deviceId")
        public String deviceId;
        public String getId() { return id; }
        public void setId(String id) { this.id = id; }
        public String getApiHost() { return apiHost; }
        public void setApiHost(String apiHost) { this.apiHost = apiHost; }
        public String getApiKey() { return apiKey; }
        public void setApiKey(String apiKey) { this.apiKey = apiKey; }
        public Boolean getActive() { return active; }
        public void setActive(Boolean active) { this.active = active; }
        public Boolean getSelected() { return selected; }
        public void setSelected(Boolean selected) { this.selected = selected; }
        public String getUserId() { return userId; }
        public void setUserId(String userId) { this.userId = userId; }
        public String getDeviceId() { return deviceId; }
        public void setDeviceId(String deviceId) { this.deviceId = deviceId; }
        /**
         * Adds a ChannelInfo only when the discovered device has no entry for this id, so existing
         * channel data is never replaced and repeated calls add nothing more. A null id skips
         * everything; a null device throws.
         */
        public void update(DiscoveredDevice device) {
            if(getId() == null) return;
            if(!device.getChannels().containsKey(getId())) {
                ChannelInfo channel = new ChannelInfo(device);
                channel.channelId = getId();
                device.getChannels().put(getId(), channel);
            }
        }
    }
    public static class AddByIP {
        @Expose
        @SerializedName("ip")
        public String ip;
        @Expose
        @SerializedName("port")
        public String port;
        public String getIp() { return ip; }
        public void setIp(String ip) { this.ip = ip; }
        public String getPort() { return port; }
        public void setPort(String port) { this.port = port; }
    }


    /**
     * Returns an empty string rather than null when any of state, reported or bucket is missing,
     * so callers can use the result directly.
     */
    @Override
    public String getBucketUrl() {
        if(getState() == null) return "";
        if(getState().getReported() == null) return "";
        if(getState().getReported().getBucket() == null) return "";
        return getState().getReported().getBucket();
    }
    /**
     * The empty map returned when a link is missing is a new, detached instance, so entries put
     * into it are lost; when present, the live reported map is returned and changes write through
     * to the shadow.
     */
    @Override
    public Map<String, Device> getDeviceMap() {
        if(getState() == null) return new HashMap<>();
        if(getState().getReported() == null) return new HashMap<>();
        if(getState().getReported().getDevices() == null) return new HashMap<>();
        return getState().getReported().getDevices();
    }
    /**
     * Does nothing when state or reported is null; it never creates them, so the value is dropped
     * until a state has been set.
     */
    public void setBucketUrl(String bucketUrl) {
        if(getState() == null) return;
        if(getState().getReported() == null) return;
        getState().getReported().setBucket(bucketUrl);
    }
    /**
     * Leaves state, reported and bucket in place; only the discovery data and the device entries
     * are reset.
     */
    @Override
    public void clear() {
        if(getState() == null) return;
        if(getState().getReported() == null) return;
        // discoveryData is emptied only when it is non-null; devices are cleared either way.
        if(getState().getReported().getDiscoveryData() != null) getState().getReported().setDiscoveryData("");
        if(getState().getReported().getDevices() == null) return;
        getState().getReported().getDevices().clear();
    }
    @Override
    public String getDiscoveryData() {
        if(getState() == null) return "";
        if(getState().getReported() == null) return "";
        if(getState().getReported().getDiscoveryData() == null) return "";
        return getState().getReported().getDiscoveryData();
    }
    /**
     * Like setBucketUrl, writes only into an existing reported section and accepts null.
     */
    public void setDiscoveryData(String discoveryData) {
        if(getState() == null) return;
        if(getState().getReported() == null) return;
        getState().getReported().setDiscoveryData(discoveryData);
    }
    public State getState() { return state; }
    public void setState(State state) { this.state = state; }
    /**
     * Looks up the reported entry by the discovered device's id; returns null when the device, any
     * link or the entry is missing.
     */
    @Override
    public Device findDevice(DiscoveredDevice device) {
        if(device == null) return null;
        if(getState() == null) return null;
        if(getState().getReported() == null) return null;
        if(getState().getReported().getDevices() == null) return null;
        return getState().getReported().getDevices().get(device.id);
    }
    /**
     * Data flows from shadow to discovered device only: the reported entry with the same id
     * supplies info fields and any channel ids the device lacks. Nothing happens when no entry
     * matches that id.
     */
    @Override
    public void updateDevice(DiscoveredDevice discovered) {
        if(discovered == null) {
            return;
        }

        if(getState() == null) return;
        if(getState().getReported() == null) return;
        if(getState().getReported().getDevices() == null) return;

        Device shadow;
        shadow = getState().getReported().getDevices().get(discovered.id);
        if(shadow == null) {
            return;
        }

        // Update discovered device with shadow info and channels
        if(shadow.getInfo() != null) shadow.getInfo().update(discovered);
        if(shadow.getChannels() != null) {
            for(String key : shadow.getChannels().keySet()) {
                Channel channel = shadow.getChannels().get(key);
                channel.update(discovered);
            }
        }
    }

    /**
     * Inserts the device when the id is new; otherwise merges into the existing entry: type is
     * kept if the new one is null, info and authentication are replaced even with null, and
     * channels are merged by setChannels. A new entry is stored as the given object itself.
     */
    public void updateDeviceShadow(String id, Device device) {
        if(getState() == null) return;
        if(getState().getReported() == null) return;
        if(getState().getReported().getDevices() == null) return;

        HashMap<String, Device> devices = getState().getReported().getDevices();
        if(!devices.containsKey(id)) devices.put(id, device);
        else {
            Device shadow = devices.get(id);
            shadow.setType(device.getType());
            shadow.setInfo(device.getInfo());
            shadow.setChannels(device.getChannels());
            shadow.setAuthentication(device.getAuthentication());
        }
    }
}
