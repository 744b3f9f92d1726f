// Stand-in for the Amazon In-App Purchasing SDK (not on Maven Central): the id of one request to
// the store; its reply carries the same id.
package com.amazon.device.iap.model;

import java.util.UUID;

public final class RequestId {
    private final String id;

    public RequestId() {
        this.id = UUID.randomUUID().toString();
    }

    @Override
    public String toString() {
        return id;
    }
}
