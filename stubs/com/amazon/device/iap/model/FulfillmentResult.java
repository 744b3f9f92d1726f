// Stand-in for the Amazon In-App Purchasing SDK (not on Maven Central): what the app reports back
// for a receipt it was given.
package com.amazon.device.iap.model;

public enum FulfillmentResult {
    FULFILLED,
    UNAVAILABLE
}
