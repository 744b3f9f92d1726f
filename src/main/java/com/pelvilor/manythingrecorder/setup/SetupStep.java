/*
 * A unit of setup work that begins when start is called.
 */
package com.pelvilor.manythingrecorder.setup;

public interface SetupStep {
    void start();
}
