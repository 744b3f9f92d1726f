/*
 * Mutable record of one upload; setUploadedAt sets the flag and stores the time in startTime,
 * leaving endTime untouched.
 */
package com.pelvilor.manythingrecorder.support;

public final class UploadRecord {

    public boolean uploaded = false;
    public String name;
    public long size;
    public int state;
    public long startTime;
    public long endTime;

    public final void setUploadedAt(boolean uploaded, long time) {
        this.uploaded = uploaded;
        this.startTime = time;
    }
}
