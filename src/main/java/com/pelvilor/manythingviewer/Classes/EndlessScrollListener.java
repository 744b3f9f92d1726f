/*
 * Calls the loader on the UI thread when the list is scrolled so that its last item is visible and
 * the item count has passed lastLoadedCount. Raising that count on each trigger stops the same
 * position from loading twice.
 */
package com.pelvilor.manythingviewer.Classes;

import android.app.Activity;
import android.widget.AbsListView;

public final class EndlessScrollListener implements AbsListView.OnScrollListener {

    public int lastLoadedCount = 0;

    private Runnable loader;
    private Activity activity;

    private EndlessScrollListener(Activity activity, Runnable loader) {
        this.activity = activity;
        this.loader = loader;
    }

    public EndlessScrollListener(Activity activity, Runnable loader, int lastLoadedCount) {
        this(activity, loader);
        this.lastLoadedCount = lastLoadedCount;
    }

    @Override
    public final void onScrollStateChanged(AbsListView listView, int i) { }

    @Override
    public final void onScroll(AbsListView view, int first, int visible, int total)
    {
        // Zero visible or zero total items means the list has no layout yet, so no load is
        // triggered.
        boolean initialized = visible != 0 && total != 0;
        boolean endReached = first + visible == total;
        boolean shouldLoad = total > lastLoadedCount;
        if (initialized && endReached && shouldLoad)
        {
            // Example: a load at total 20 sets the threshold to 21, so the next load needs total
            // to grow past 21, i.e. to 22 or more.
            lastLoadedCount = total + 1;
            activity.runOnUiThread(loader);
        }
    }

}
