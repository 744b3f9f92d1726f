package com.pelvilor.manythingrecorder.support;

/**
 * Starts the blink and timer loops. Does nothing if they are already running.
 */
public final class RecordIndicator$3 implements Runnable {
    final RecordIndicator recordIndicator;

    public RecordIndicator$3(RecordIndicator recordIndicator) {
        this.recordIndicator = recordIndicator;
    }

    @Override
    public final void run() {
        if (recordIndicator.running) return;
        recordIndicator.post(recordIndicator.blinkTask);
        recordIndicator.post(recordIndicator.timerTask);
        // The posted tasks read this flag only when they run, after this line.
        recordIndicator.running = true;
    }
}
