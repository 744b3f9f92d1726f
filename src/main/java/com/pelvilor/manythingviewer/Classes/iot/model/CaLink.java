/*
 * Gson model for a thing's name, endpoint address, thing ARN, an IotCredentials object and a
 * secret key, each mapped to the JSON key of the same name. It holds no logic beyond getters and
 * setters, and no field is checked or defaulted, so every one may be null after parsing.
 */
package com.pelvilor.manythingviewer.Classes.iot.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class CaLink {
    @Expose
    @SerializedName("thingName")
    public String thingName;
    @Expose
    @SerializedName("iotCredentials")
    public IotCredentials iotCredentials;
    @Expose
    @SerializedName("endpointAddress")
    public String endpointAddress;
    @Expose
    @SerializedName("iotThingArn")
    public String iotThingArn;
    @Expose
    @SerializedName("secretKey")
    public String secretKey;

    public IotCredentials getIotCredentials() {
        return iotCredentials;
    }

    public void setIotCredentials(IotCredentials iotCredentials) {
        this.iotCredentials = iotCredentials;
    }

    public String getEndpointAddress() {
        return endpointAddress;
    }

    public void setEndpointAddress(String endpointAddress) {
        this.endpointAddress = endpointAddress;
    }

    public String getIotThingArn() {
        return iotThingArn;
    }

    public void setIotThingArn(String iotThingArn) {
        this.iotThingArn = iotThingArn;
    }

    public String getThingName() { return thingName; }

    public void setThingName(String thingName) {
        this.thingName = thingName;
    }

    public String getSecretKey() { return secretKey; }

    public void setSecretKey(String secretKey) { this.secretKey = secretKey; }
}
