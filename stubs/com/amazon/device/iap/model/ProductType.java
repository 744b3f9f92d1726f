// Stand-in for the Amazon In-App Purchasing SDK (not on Maven Central): the kinds of item the
// store sells.
package com.amazon.device.iap.model;

public enum ProductType {
    CONSUMABLE,
    ENTITLED,
    SUBSCRIPTION
}
