/*
 * Lets VideoPlaybackController switch the player view between its loading, idle and playing states
 * without depending on the view class.
 */
package com.pelvilor.manythingviewer.Activities.InstallerScreens;

public interface TutorialVideoView
{
    void showLoading();
    void showPlayButton();
    void showVideo();
}
