/*
 * Serializable value object for one clip: its timing, flags and text fields are all set by the
 * single constructor and are public for direct reads and writes, except parent, which the
 * constructor leaves null.
 */
package com.pelvilor.manythingviewer.Classes;

import java.io.Serializable;

public final class Clip implements Serializable {
    public Clip2 parent;
    public long start;
    public long end;
    public long offset;
    public long length;
    public boolean isLive;
    public String title;
    public long alertId;
    public boolean isSaved;
    public String rawValue;
    public String url;
    public String label;
    public boolean isFlagged;

    public Clip(long start, long end, long offset, long length, boolean isLive, String title, long alertId, boolean isSaved, boolean isFlagged, String rawValue, String url, String label){
        this.start = start;
        this.end = end;
        this.offset = offset;
        this.length = length;
        this.isLive = isLive;
        this.title = title;
        this.alertId = alertId;
        this.isSaved = isSaved;
        this.rawValue = rawValue;
        this.url = url;
        this.label = label;
        this.isFlagged = isFlagged;
    }

    /**
     * Hides the placeholder value "0" as an empty string and returns any other rawValue unchanged;
     * rawValue must be non-null or equals throws NullPointerException.
     */
    public final String getValue() { return this.rawValue.equals("0") ? "" : this.rawValue; }
}
