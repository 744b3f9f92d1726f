package com.pelvilor.manythingviewer.Classes;

/**
 * One tutorial video of the remote list: where it plays from, its thumbnail, and the two texts of
 * its row (the title, and the run time as given).
 */
public final class VideoItem {
    public final String url;
    public final String thumbnailUrl;
    public final String phoneName;
    public final String stateText;

    public VideoItem(String url, String image, String title, String runTime) {
        this.url = url;
        this.thumbnailUrl = image;
        this.phoneName = title;
        this.stateText = runTime;
    }
}
