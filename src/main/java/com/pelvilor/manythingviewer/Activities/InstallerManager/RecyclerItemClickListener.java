/*
 * Turns taps on RecyclerView rows into OnItemClickCallback.onItemClick calls that carry the row's
 * adapter position. Touch events reach a GestureDetector from onInterceptTouchEvent. When the
 * detector recognises a single tap, the callback runs and the event is consumed, while other
 * gestures pass through to normal scrolling.
 */
package com.pelvilor.manythingviewer.Activities.InstallerManager;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public final class RecyclerItemClickListener implements RecyclerView.OnItemTouchListener {

        OnItemClickCallback callback;
        GestureDetector gestureDetector;

    public RecyclerItemClickListener(Context context, final RecyclerView recyclerView, final
    OnItemClickCallback callback) {

        this.callback = callback;

        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public final boolean onSingleTapUp(MotionEvent e) {
                // Returning true makes the detector report the finger-up of a tap, which is what
                // triggers the click in onInterceptTouchEvent.
                return true;
            }

            @Override
            public final void onLongPress(MotionEvent e) {
                View childView = recyclerView.findChildViewUnder(e.getX(), e.getY());
                if (childView != null && RecyclerItemClickListener.this.callback != null) {
                    recyclerView.getChildAdapterPosition(childView);
                }
            }
        });
    }

    @Override
    public final boolean onInterceptTouchEvent(RecyclerView view, MotionEvent e) {
        View childView = view.findChildViewUnder(e.getX(), e.getY());

        // Because the && short-circuits, the detector sees events only while a row is under the
        // finger and a callback exists.
        if (childView != null && callback != null && gestureDetector.onTouchEvent(e)) {
            callback.onItemClick(view.getChildAdapterPosition(childView));
            return true;
        }
        return false;
    }

    @Override
    public final void onTouchEvent(RecyclerView view, MotionEvent motionEvent) {
    }

    @Override
    public final void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }

    public interface OnItemClickCallback {
        void onItemClick(int position);
    }
}
