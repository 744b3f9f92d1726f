package com.pelvilor.manythingviewer.Classes;

import java.io.Serializable;
import java.util.Comparator;

import org.json.JSONObject;

/**
 * A public clip: a stretch of a camera's recording that was shared as a link or submitted to the
 * clip chart. Times are in milliseconds. shared is 1 for a shared link, allowPelvilor is 1 when
 * the clip is public in the chart. alertId is the id of the event the clip was made from, and
 * event is that event once it has been matched (see AccountManager.linkAlertsToClips).
 */
@SuppressWarnings("serial")
public final class Clip2 implements Serializable {
    public String id;
    public long startTime;
    public long endTime;
    public String url;
    public String title;
    public String description;
    public String categoryId;
    public int shared;
    public int viewCount;
    public int likeCount;
    public int allowPelvilor;
    public boolean liked;
    public int alertId;
    public int favourite;
    /**
     * Not serialized: the link is rebuilt from alertId.
     */
    public transient Clip event;

    /**
     * Oldest first by start time; callers reverse it for newest first.
     */
    public static final Comparator<Clip2> TIME_ORDER = new Comparator<Clip2>() {
        @Override
        public int compare(Clip2 a, Clip2 b) {
            return Long.compare(a.startTime, b.startTime);
        }
    };

    /**
     * Fewest likes first; callers reverse it for most liked first.
     */
    public static final Comparator<Clip2> LIKES_ORDER = new Comparator<Clip2>() {
        @Override
        public int compare(Clip2 a, Clip2 b) {
            return Integer.compare(a.likeCount, b.likeCount);
        }
    };

    /**
     * liked is 0 or 1. The thirteenth, fifteenth and sixteenth values have no reader; every caller
     * passes 0 there.
     */
    public Clip2(String id, long startTime, long endTime, String url, String title, String description, String categoryId, int shared, int viewCount, int likeCount, int allowPelvilor, int liked, int reserved13, int alertId, int reserved15, int reserved16, int favourite) {
        this.id = id;
        this.startTime = startTime;
        this.endTime = endTime;
        this.url = url;
        this.title = title;
        this.description = description;
        this.categoryId = categoryId;
        this.shared = shared;
        this.viewCount = viewCount;
        this.likeCount = likeCount;
        this.allowPelvilor = allowPelvilor;
        this.liked = liked != 0;
        this.alertId = alertId;
        this.favourite = favourite;
    }

    /**
     * Reads one clip of a /listclips or /communityclips reply. The keys are the names the app
     * sends when it creates or edits a clip (startt, endt, categoryid, allowmanything, alertid,
     * user_favourite). Returns null for an entry without an id.
     */
    public static Clip2 fromJson(JSONObject json) {
        String id = json.optString("id", "");
        if (id.isEmpty()) {
            return null;
        }
        return new Clip2(id, json.optLong("startt"), json.optLong("endt"), json.optString("url"),
                json.optString("title"), json.optString("description"), json.optString("categoryid"),
                json.optInt("shared"), json.optInt("views"), json.optInt("likes"), json.optInt("allowmanything"),
                json.optBoolean("liked") || json.optInt("liked") != 0 ? 1 : 0, 0, json.optInt("alertid"), 0, 0,
                json.optInt("user_favourite"));
    }
}
