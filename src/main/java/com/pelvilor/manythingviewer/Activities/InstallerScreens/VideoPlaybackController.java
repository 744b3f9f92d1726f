/*
 * Holds one player's URL and playing flag, and closes the player back to the idle view.
 */
package com.pelvilor.manythingviewer.Activities.InstallerScreens;

import veg.mediaplayer.sdk.MediaPlayer;

public class VideoPlaybackController
{
    private final String logTag = VideoPlaybackController.class.getSimpleName();

    final TutorialVideoView view;
    final MediaPlayer player;

    String videoUrl;

    /**
     * Volatile because the click handler and the player's status callback both read and write it.
     */
    volatile boolean playing;

    VideoPlaybackController(MediaPlayer player, TutorialVideoView view)
    {
        this.player = player;
        this.view = view;
    }

    public final void stopPlayback()
    {
        // Guarded so repeated stops from a page change, view teardown and the status callback
        // close the player only once per open.
        if (playing)
        {
            playing = false;
            player.Close();
            view.showPlayButton();
        }
    }
}
