/*
 * Holds a last-attempt time and an attempt count, both starting at zero.
 */
package com.pelvilor.manythingviewer.Classes;

public final class BackoffState {
    public long lastAttempt;
    int attempts;

    public BackoffState() {
        this.lastAttempt = 0L;
        this.attempts = 0;
    }
}
