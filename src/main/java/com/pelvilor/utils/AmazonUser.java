package com.pelvilor.utils;

public final class AmazonUser {
    /**
     * Package-private, so only classes in com.pelvilor.utils can read userId.
     */
    final String userId;
    public final String marketplace;

    public AmazonUser(final String userId, final String marketplace) {
        this.userId = userId;
        this.marketplace = marketplace;
    }
}
