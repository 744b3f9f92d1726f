/*
 * When a row's swipe-out animation ends, this listener shrinks that row to 1 pixel high. Once the
 * owning SwipeDismissTouchListener has no collapses left, it hands all queued positions to that
 * listener's callback in one batch and restores the row views. It works entirely on that
 * listener's shared state: pendingCount, pendingDismisses, downAlpha, animationDuration and
 * listView. The batch fires only when the decrement here brings pendingCount to zero, so each use
 * needs a matching increment made beforehand.
 */
package com.pelvilor.manythingviewer.PelvilorCustom;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.Collections;

public final class DismissEndListener extends AnimatorListenerAdapter {

    final SwipeDismissTouchListener listener;
    final View view;
    final int position;

    public DismissEndListener(SwipeDismissTouchListener swipeDismissListener, View dismissView, int dismissPosition) {
        super();
        listener = swipeDismissListener;
        view = dismissView;
        position = dismissPosition;
    }

    @Override
    public final void onAnimationEnd(final Animator animation) {

        // Collapse the dismissed view's height
        final ViewGroup.LayoutParams lp = view.getLayoutParams();
        // Read before the collapse starts; this height is later written back to every pending row,
        // not just this one.
        final int originalHeight = view.getHeight();
        final ValueAnimator animator = ValueAnimator.ofInt(originalHeight, 1).setDuration(listener.animationDuration);

        animator.addListener(new AnimatorListenerAdapter() {

            @Override
            public final void onAnimationEnd(final Animator animator) {

                // Deletion process fully completed
                --listener.pendingCount;
                if (listener.pendingCount == 0) {
                    // PendingDismiss.compareTo orders by descending position, so queued positions
                    // 2, 7, 4 become 7, 4, 2; removing them in that order never shifts a position
                    // still waiting.
                    Collections.sort(listener.pendingDismisses);
                    int[] dismissPositions = new int[listener.pendingDismisses.size()];

                    for (int i = listener.pendingDismisses.size() - 1; i >= 0; --i) {
                        dismissPositions[i] = listener.pendingDismisses.get(i).position;
                    }

                    listener.callback.onDismissBatch(dismissPositions);
                    listener.dismissPosition = -1;

                    // Reset view states
                    for (SwipeDismissTouchListener.PendingDismiss pendingDismiss : listener.pendingDismisses) {
                        pendingDismiss.view.setAlpha(listener.downAlpha);
                        pendingDismiss.view.setTranslationX(0);
                        ViewGroup.LayoutParams lp = pendingDismiss.view.getLayoutParams();
                        lp.height = originalHeight;
                        pendingDismiss.view.setLayoutParams(lp);
                    }

                    long time = SystemClock.uptimeMillis();
                    // A synthetic ACTION_CANCEL sent through the list ends any touch handling the
                    // list still has in progress.
                    final MotionEvent cancelEvent = MotionEvent.obtain(time, time, MotionEvent.ACTION_CANCEL, 0, 0, 0);
                    listener.listView.dispatchTouchEvent(cancelEvent);
                    listener.pendingDismisses.clear();
                }
            }
        });

        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public final void onAnimationUpdate(final ValueAnimator valueAnimator) {
                lp.height = ((Integer) valueAnimator.getAnimatedValue()).intValue();
                view.setLayoutParams(lp);
            }
        });

        // Queued as the collapse begins, so the entry is in the list before this collapse's end
        // callback can read it.
        listener.pendingDismisses.add(listener.new PendingDismiss(position, view));
        animator.start();
    }
}
