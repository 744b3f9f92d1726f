/*
 * Wraps the page-three player view so the fragment can reach its controller.
 */
package com.pelvilor.manythingviewer.Activities.InstallerScreens;

public final class Page3VideoHolder
{
    final MediaPlayerViewImpl view;

    Page3VideoHolder(MediaPlayerViewImpl view) { this.view = view; }
}
