/*
 * Wraps the page-two player view so the fragment can reach its controller.
 */
package com.pelvilor.manythingviewer.Activities.InstallerScreens;

public final class Page2VideoHolder
{
    final MediaPlayerViewImpl view;

    public Page2VideoHolder(MediaPlayerViewImpl view) { this.view = view; }
}
