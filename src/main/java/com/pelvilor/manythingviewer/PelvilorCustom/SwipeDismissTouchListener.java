/*
 * Lets the user swipe rows of a ListView sideways to dismiss them. onTouch hit-tests the row under
 * ACTION_DOWN, feeds a VelocityTracker and drags the row once horizontal travel passes the touch
 * slop. On ACTION_UP it judges distance or fling speed, and a dismiss goes to
 * callback.onDismissSwipe; animateDismiss carries out the outcome named by its arguments. A
 * dismissed row slides out and collapses, and when pendingCount falls to zero every queued
 * position goes to onDismissBatch in descending order and the row views are restored.
 * resetTouchState clears the per-gesture fields, while pendingCount and pendingDismisses outlive
 * gestures.
 */
package com.pelvilor.manythingviewer.PelvilorCustom;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class SwipeDismissTouchListener implements View.OnTouchListener {
    // Cached ViewConfiguration and system-wide constant values
    private final int touchSlop;
    /**
     * Sixteen times the system minimum, so only a much faster flick counts as a fling; a system
     * value of 50 px/s would give 800.
     */
    private final int minFlingVelocity;
    private final int maxFlingVelocity;
    /**
     * In milliseconds, from the platform's short animation time; every slide, snap back and
     * collapse uses it.
     */
    public final long animationDuration;

    // Fixed properties
    final ListView listView;
    final DismissCallback callback;

    // Transient properties
    private float downX;

    /**
     * Set on ACTION_UP and read by animateDismiss to choose which way the row slides out.
     */
    public boolean dismissRight;
    public View downView; // Item that is being dragged
    /**
     * Starts at 1; onTouch re-reads the list width on every event while the value is below 2, so a
     * list not yet laid out is retried.
     */
    public int viewWidth = 1; // Read from the list view once it has a width
    public int dismissPosition; // Position for the item that is being dismissed
    /**
     * Alpha of the touched row at ACTION_DOWN, restored on snap back and when the batch resets row
     * views.
     */
    float downAlpha;
    private float downY;
    private VelocityTracker velocityTracker; // VelocityTracker instance for determining fling

    private boolean paused; // Whether the view is currently paused
    /**
     * Plus or minus touchSlop, subtracted from the drag so the row does not jump when swiping
     * starts: with a slop of 24 and a 30 px drag to the right, the row moves 6 px.
     */
    private int swipeOffset; // Represents the variance for horizontal scrolling.
    private boolean swiping; // Once we start swiping we do not permit vertical scrolling until we stop.

    public SwipeDismissTouchListener(final ListView listView, final SwipeDismissTouchListener.DismissCallback callback) {
        final ViewConfiguration vc = ViewConfiguration.get(listView.getContext());
        touchSlop = vc.getScaledTouchSlop();
        minFlingVelocity = (vc.getScaledMinimumFlingVelocity() * 16);
        maxFlingVelocity = vc.getScaledMaximumFlingVelocity();
        animationDuration = listView.getContext().getResources().getInteger(android.R.integer.config_shortAnimTime);
        this.listView = listView;
        this.callback = callback;
    }

    /**
     * The dismiss callback interface
     */
    public interface DismissCallback {

        /**
         * Whether a swipe may start on the touched item
         */
        boolean canSwipe();

        /**
         * Called when a swipe is far or fast enough to dismiss
         */
        void onDismissSwipe(final SwipeDismissTouchListener view, final int dismissPosition);

        /**
         * Called from animateDismiss in swipe mode 14 with dismiss code 1.
         */
        void onDismiss(final int position);

        /**
         * Receives the positions collected since pendingCount last reached zero, highest first.
         */
        void onDismissBatch(final int[] reverseSortedPositions);
    }

    @Override
    public final boolean onTouch(final View view, final MotionEvent motionEvent) {

        if (viewWidth < 2) {
            viewWidth = listView.getWidth();
        }
        // The masked action, so pointer index bits never hide the basic action.
        final int type = motionEvent.getActionMasked();

        switch (type) {
            case MotionEvent.ACTION_DOWN:
                // While paused no new gesture starts, and the MOVE handling below also ignores
                // events.
                if (paused) {
                    break;
                }
                // A new gesture starts from a clean state
                resetTouchState();
                // Find the child view that was touched (perform a hit test)
                Rect rect = new Rect();
                final int childCount = listView.getChildCount();
                final int[] listViewCoordinates = new int[2];
                listView.getLocationOnScreen(listViewCoordinates);
                // Raw screen coordinates minus the list's screen position give list-relative
                // coordinates, the same space as each child's hit rect.
                final int x = (int) motionEvent.getRawX() - listViewCoordinates[0];
                final int y = (int) motionEvent.getRawY() - listViewCoordinates[1];

                for (int i = 0; i < childCount; i++) {
                    View child = listView.getChildAt(i);
                    child.getHitRect(rect);
                    if (rect.contains(x, y)) {
                        downView = child;
                        downAlpha = downView.getAlpha();
                        break;
                    }
                }

                // downView stays null when the touch lands outside every row; then no
                // VelocityTracker is obtained, and the later MOVE, UP and CANCEL cases do nothing.
                if ((downView) != null) {
                    downX = motionEvent.getRawX();
                    downY = motionEvent.getRawY();
                    dismissPosition = listView.getPositionForView(downView);
                    // Ensure swiping is allowed before we enable it
                    boolean canSwipe = callback.canSwipe();
                    // If the callback refuses, clearing downView and leaving the tracker null
                    // makes the rest of the gesture pass through untouched.
                    if (canSwipe) {
                        velocityTracker = VelocityTracker.obtain();
                        velocityTracker.addMovement(motionEvent);
                    } else {
                        downView = null;
                    }
                }
                break;

            case MotionEvent.ACTION_CANCEL:
                // Only a tracked gesture is cancelled; a row being dragged eases back to its place
                // and alpha before the state is cleared.
                if (velocityTracker != null) {
                    // If we are mid swipe we must animate the view to its original position
                    if ((downView) != null && swiping) {
                        downView.animate().translationX(0f).alpha(downAlpha).setDuration(animationDuration).setListener(null);
                    }
                    // reset
                    resetTouchState();
                }
                break;

            case MotionEvent.ACTION_UP:
                if (velocityTracker == null) {
                    break;
                }

                float deltaX = motionEvent.getRawX() - downX;

                // Commit to this touch event to velocityTracker and compute velocity
                velocityTracker.addMovement(motionEvent);
                // Units of 1000 give velocities in pixels per second, the same unit as the fling
                // limits.
                velocityTracker.computeCurrentVelocity(1000);

                float velocityX = velocityTracker.getXVelocity();
                float absVelocityX = Math.abs(velocityX);
                float absVelocityY = Math.abs(velocityTracker.getYVelocity());
                boolean dismiss = false;
                // A slow swipe needs travel beyond an eighth of the width, using integer division:
                // a width of 800 needs more than 100 px. Either test also needs swiping, so a tap
                // or vertical scroll never dismisses.
                dismissRight = false;

                // Check if the motion is large enough to warrant a swipe
                if (Math.abs(deltaX) > viewWidth / 8 && swiping) { // Slow swipe
                    dismiss = true;
                    dismissRight = deltaX > 0f;
                } else if (minFlingVelocity <= absVelocityX && absVelocityX <= maxFlingVelocity && absVelocityY < absVelocityX && swiping) { // Fast swipe
                    // A fling counts only when it is in the configured speed range, more
                    // horizontal than vertical, and in the same direction as the net drag: a row
                    // dragged 40 px right and then flicked left is not dismissed.
                    dismiss = (velocityX < 0f) == (deltaX < 0f);
                    dismissRight = velocityTracker.getXVelocity() > 0f;
                }
                // On a dismiss the touch state is not reset here, so downView and dismissPosition
                // remain for animateDismiss to use.
                if (dismiss && dismissPosition != AdapterView.INVALID_POSITION) {
                    // Let the callback decide how to handle the swipe
                    callback.onDismissSwipe(this, dismissPosition);

                } else { // Snap back if not fully swiped
                    // velocityTracker is only obtained when downView is set, and both are cleared
                    // together, so downView is not null here.
                    downView.animate().translationX(0f).alpha(downAlpha).setDuration(animationDuration).setListener(null);
                    resetTouchState();
                }
                break;

            case MotionEvent.ACTION_MOVE:

                if (velocityTracker == null || paused) {
                    break;
                }
                velocityTracker.addMovement(motionEvent);
                deltaX = motionEvent.getRawX() - downX;
                float deltaY = motionEvent.getRawY() - downY;

                // Start swiping the view if the vertical movement is less than half the horizontal movement
                if (Math.abs(deltaX) > touchSlop && Math.abs(deltaY) < (Math.abs(deltaX) / 2f)) {
                    // Horizontal travel must pass the slop with vertical travel under half of it:
                    // with a slop of 24, deltaX 40 and deltaY 15 start a swipe, since 15 is less
                    // than 20.
                    swiping = true;
                    swipeOffset = deltaX > 0f ? touchSlop : -touchSlop;

                    // Stop the parents from intercepting the touch events
                    listView.requestDisallowInterceptTouchEvent(true);

                    // Cancel the ListView's touch
                    final MotionEvent cancelEvent = MotionEvent.obtain(motionEvent);
                    // A copy of this move, turned into ACTION_CANCEL and keeping the pointer index
                    // bits, stops the ListView's own scroll and press handling for the gesture;
                    // the copy is recycled afterwards.
                    cancelEvent.setAction(MotionEvent.ACTION_CANCEL | motionEvent.getActionIndex() << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
                    listView.onTouchEvent(cancelEvent);
                    cancelEvent.recycle();
                }

                if (swiping) {
                    // Returning true consumes the move, so the list does not scroll while the row
                    // follows the finger.
                    downView.setTranslationX(deltaX - swipeOffset);
                    return true;
                }
                break;
            default:
                break;
        }
        // Other events are not consumed, so the ListView still sees down and up events, for
        // example for clicks.
        return false;
    }

    /**
     * Dismiss code 0 slides the row out and collapses it. In swipe mode 2, any other code snaps
     * back, and the touch state is always reset. In mode 14, code 1 snaps back and calls
     * onDismiss, other codes snap back, and the touch state is kept. Any other swipe mode does
     * nothing.
     */
    public final void animateDismiss(int dismiss, int swipeType) {

        // Swipe mode 2: dismiss or snap back, then reset the touch state
        if (swipeType == 2) {
            if (dismiss == 0) {
                // Copied before the reset below clears downView and dismissPosition, since the
                // animation callbacks run later.
                final int position = dismissPosition;
                final View view = downView;

                // Counted when the slide starts, so dismissals whose animations overlap end up in
                // one batch, reported when the last collapse ends.
                pendingCount += 1;

                if (downView != null) {

                    // Slides a full list width toward dismissRight while fading to transparent.
                    downView.animate().translationX(dismissRight ? (float) viewWidth : -(float) viewWidth).alpha(0f).setDuration(animationDuration).setListener(new AnimatorListenerAdapter() {

                        @Override
                        public final void onAnimationEnd(final Animator animator) {

                            if (view != null) {
                                final ViewGroup.LayoutParams lp = view.getLayoutParams();
                                // Height taken after the slide; the batch writes this value back
                                // to every queued row.
                                final int originalHeight = view.getHeight();
                                ValueAnimator animator1 = ValueAnimator.ofInt(originalHeight, 1).setDuration(animationDuration);
                                animator1.addListener(new AnimatorListenerAdapter() {

                                    @Override
                                    public final void onAnimationEnd(final Animator animator) {
                                        --pendingCount;
                                        if (pendingCount == 0) {
                                            // Descending by position, as PendingDismiss.compareTo
                                            // defines.
                                            Collections.sort(pendingDismisses);
                                            int[] dismissPositions = new int[pendingDismisses.size()];

                                            for (int i = pendingDismisses.size() - 1; i >= 0; --i) {
                                                dismissPositions[i] = pendingDismisses.get(i).position;
                                            }

                                            callback.onDismissBatch(dismissPositions);
                                            // -1 equals AdapterView.INVALID_POSITION.
                                            dismissPosition = -1;

                                            // Reset view position states
                                            for (SwipeDismissTouchListener.PendingDismiss pendingDismiss0 : pendingDismisses) {
                                                pendingDismiss0.view.setAlpha(downAlpha);
                                                pendingDismiss0.view.setTranslationX(0f);
                                                ViewGroup.LayoutParams lp = pendingDismiss0.view.getLayoutParams();
                                                lp.height = originalHeight;
                                                pendingDismiss0.view.setLayoutParams(lp);
                                            }

                                            long time = SystemClock.uptimeMillis();
                                            // Action 3 is MotionEvent.ACTION_CANCEL; dispatching
                                            // it through the list clears any touch handling still
                                            // in progress.
                                            final MotionEvent cancelEvent = MotionEvent.obtain(time, time, 3, 0f, 0f, 0);
                                            listView.dispatchTouchEvent(cancelEvent);
                                            pendingDismisses.clear();
                                        }
                                    }
                                });
                                animator1.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                                    @Override
                                    public final void onAnimationUpdate(final ValueAnimator valueAnimator) {
                                        lp.height = ((Integer) valueAnimator.getAnimatedValue()).intValue();
                                        view.setLayoutParams(lp);
                                    }
                                });
                                // Queued when the collapse starts, before its end callback can
                                // read the list.
                                pendingDismisses.add(new SwipeDismissTouchListener.PendingDismiss(position, view));
                                animator1.start();
                            }
                        }
                    });
                }
            } else { // Snap back
                if ((downView) != null) {
                    downView.animate().translationX(0f).alpha(downAlpha).setDuration(animationDuration).setListener(null);
                }
            }

            // reset
            resetTouchState();

        } else if (swipeType == 14) { // Swipe mode 14: the touch state is kept
            // Same slide and collapse as mode 2, but without resetting the touch state, so
            // downView and the tracker remain until the next ACTION_DOWN or cancel resets them.
            if (dismiss == 0) {
                final int position = dismissPosition;
                final View view = downView;
                pendingCount += 1;

                if (downView != null) {

                    downView.animate().translationX(dismissRight ? (float) viewWidth : -(float) viewWidth).alpha(0f).setDuration(animationDuration).setListener(new AnimatorListenerAdapter() {

                        @Override
                        public final void onAnimationEnd(final Animator animator) {

                            if (view != null) {
                                final ViewGroup.LayoutParams lp = view.getLayoutParams();
                                final int originalHeight = view.getHeight();
                                ValueAnimator animator1 = ValueAnimator.ofInt(originalHeight, 1).setDuration(animationDuration);
                                animator1.addListener(new AnimatorListenerAdapter() {

                                    @Override
                                    public final void onAnimationEnd(final Animator animator) {
                                        --pendingCount;
                                        if (pendingCount == 0) {
                                            Collections.sort(pendingDismisses);
                                            int[] dismissPositions = new int[pendingDismisses.size()];

                                            for (int i = pendingDismisses.size() - 1; i >= 0; --i) {
                                                dismissPositions[i] = pendingDismisses.get(i).position;
                                            }

                                            callback.onDismissBatch(dismissPositions);
                                            dismissPosition = -1;

                                            // Reset view position states
                                            for (SwipeDismissTouchListener.PendingDismiss pendingDismiss0 : pendingDismisses) {
                                                pendingDismiss0.view.setAlpha(downAlpha);
                                                pendingDismiss0.view.setTranslationX(0f);
                                                ViewGroup.LayoutParams lp = pendingDismiss0.view.getLayoutParams();
                                                lp.height = originalHeight;
                                                pendingDismiss0.view.setLayoutParams(lp);
                                            }

                                            long time = SystemClock.uptimeMillis();
                                            final MotionEvent cancelEvent = MotionEvent.obtain(time, time, 3, 0f, 0f, 0);
                                            listView.dispatchTouchEvent(cancelEvent);
                                            pendingDismisses.clear();
                                        }
                                    }
                                });
                                animator1.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                                    @Override
                                    public final void onAnimationUpdate(final ValueAnimator valueAnimator) {
                                        lp.height = ((Integer) valueAnimator.getAnimatedValue()).intValue();
                                        view.setLayoutParams(lp);
                                    }
                                });
                                pendingDismisses.add(new SwipeDismissTouchListener.PendingDismiss(position, view));
                                animator1.start();
                            }
                        }
                    });
                }
            } else if (dismiss == 1) {
                // Position captured before the snap back starts; onDismiss gets it while the row
                // eases back into place.
                final int position = dismissPosition;
                final View currentView = downView;
                downView.animate().translationX(0f).alpha(downAlpha).setDuration(animationDuration).setListener(null);
                if (currentView != null) {
                    // Single dismiss once the view has started snapping back
                    callback.onDismiss(position);
                }
            } else {
                if (downView != null) {
                    downView.animate().translationX(0f).alpha(downAlpha).setDuration(animationDuration).setListener(null);

                }
            }
        }
    }

    /**
     * Clears only per-gesture fields; pendingCount, pendingDismisses, paused, swipeOffset and
     * dismissRight are left untouched. The tracker goes back to the platform pool through recycle
     * and must not be used afterwards.
     */
    public final void resetTouchState() {
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
        downX = 0f;
        downY = 0f;
        downView = null;
        dismissPosition = AdapterView.INVALID_POSITION;
        swiping = false;
    }

    // Data type for an exiting item
    final class PendingDismiss implements Comparable { // Keeps track of each item waiting for removal
        public final int position;
        public final View view;
        public final float alpha;

        public PendingDismiss(int position, View view) {
            this.position = position;
            this.view = view;
            this.alpha = view.getAlpha();
        }

        @Override
        public final int compareTo(Object object) {
            // Other minus this sorts in descending order: against 7, position 2 gives 7 - 2 = 5,
            // so 2 comes after 7.
            return ((PendingDismiss) object).position - position;
        }
    }

    /**
     * Raised per slide in animateDismiss and lowered per finished collapse; the batch runs only
     * when it returns to zero.
     */
    public int pendingCount = 0; // Represents the number of views awaiting automatic deletion
    /**
     * Package-private, so DismissEndListener queues into and drains the same list.
     */
    final List<PendingDismiss> pendingDismisses = new ArrayList<>();
}
