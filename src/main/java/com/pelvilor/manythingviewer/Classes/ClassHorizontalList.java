package com.pelvilor.manythingviewer.Classes;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

import java.util.LinkedList;
import java.util.Queue;

/**
 * Lays out its children itself in onLayout and reuses views that scroll off either edge. It
 * animates the Scroller by running repeated layout passes.
 */
public class ClassHorizontalList extends AdapterView<ListAdapter> {
    private ListAdapter adapter;
    private Scroller scroller;
    private ScrollCallback scrollCallback;

    // Position and offset tracking
    private int leftPosition = -1;

    /**
     * leftPosition is the next adapter index to add on the left, one before the first child, or -1
     * when there is none. rightPosition is the next index to add on the right.
     */
    private int rightPosition = 0;
    private int scrollX;
    private int lastScrollX;
    /**
     * Stays at Integer.MAX_VALUE until the last adapter item has been laid out.
     */
    private int maxScrollX = Integer.MAX_VALUE;

    /**
     * A scrollDirection of 0 auto-scrolls toward smaller scrollX and 1 toward larger; any other
     * value starts nothing. distanceRemaining shrinks by |dx| on every layout pass.
     */
    int scrollDirection;
    int distanceRemaining;
    // Offset to adjust the starting position of the leftmost item
    private int leftOffset = 0;
    private final Queue<View> recycledViews = new LinkedList<>();
    private int selectedIndex;
    public boolean scrollable = true;
    /**
     * Nothing here sets this back to true once auto-scrolling stops, and reset does not touch it.
     */
    private boolean autoScrolling = true;
    private boolean dataChanged = false;
    private boolean firstLayout = true;

    private final DataSetObserver dataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            // Locked because onLayout is synchronized on this view and reads the flag.
            synchronized (ClassHorizontalList.this) {
                dataChanged = true;
            }
            invalidate();
            requestLayout();
        }

        @Override
        public void onInvalidated() {
            // Drops all children and positions, not just the drawing.
            reset();
            invalidate();
            requestLayout();
        }
    };

    public interface ScrollCallback {
    }


    public ClassHorizontalList(Context context, AttributeSet attrs) {
        super(context, attrs);
        resetState();
    }

    public void setCallback(ScrollCallback callback) {
        this.scrollCallback = callback;
    }

    // Resets the internal state of the scroll view to an initial configuration.
    private synchronized void resetState() {
        leftPosition = -1;
        rightPosition = 0;
        leftOffset = 0;
        lastScrollX = 0;
        scrollX = 0;
        maxScrollX = Integer.MAX_VALUE;
        // Creating a fresh Scroller discards any running animation.
        scroller = new Scroller(getContext());
    }

    @Override
    public ListAdapter getAdapter() {
        return adapter;
    }

    @Override
    public View getSelectedView() {
        return null;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(dataObserver);
        }
        this.adapter = adapter;
        // adapter must be non-null, because the observer is registered on it unconditionally.
        this.adapter.registerDataSetObserver(dataObserver);
        reset();
    }

    private synchronized void reset() {
        // Prepare for a fresh start, including resetting the scroll position and ensuring
        // the first layout pass initializes the view correctly.
        firstLayout = true;
        resetState();
        removeAllViewsInLayout();
        requestLayout();

    }

    @Override
    public void setSelection(int position) {
        // Equivalent to leftPosition = position - 1 and rightPosition = position, so the next fill
        // starts at position. Call this after setAdapter, since reset clears both values.
        leftPosition = -1;
        rightPosition = 0;
        selectedIndex = position;

        for (int i = 0; i < position; i++) {
            leftPosition++;
            rightPosition++;
        }
    }

    /**
     * Index -1 appends on the right and 0 prepends on the left. Children without params get
     * MATCH_PARENT, bounded by this view's size through AT_MOST.
     */
    private void addAndMeasureChild(View child, int index) {
        // Attempt to retrieve the existing layout parameters of the child.
        ViewGroup.LayoutParams params = child.getLayoutParams();

        // Check if the child does not have any layout parameters set.
        if (params == null) {
            // If no layout parameters are set, create new layout parameters
            params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
        }

        // Add the child view to this container at the specified index.
        addViewInLayout(child, index, params, true);

        // After adding the child, measure its size. This creates two measurement specs:
        child.measure(
                // The child's width is at most the width of this container.
                MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.AT_MOST),
                // The child's height is at most the height of this container.
                MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.AT_MOST)
        );
    }

    @Override
    protected synchronized void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Ensure default layout behavior is applied
        super.onLayout(changed, left, top, right, bottom);

        // Without an adapter there is nothing to lay out
        if (adapter == null) return;

        // Clear any pending data-change flag
        if (dataChanged) {
            // Recycle every child so the visible range is rebuilt from the adapter
            while (getChildCount() > 0) {
                View stale = getChildAt(0);
                recycledViews.offer(stale);
                removeViewInLayout(stale);
            }
            rightPosition = Math.min(leftPosition + 1, adapter.getCount());
            leftPosition = rightPosition - 1;
            maxScrollX = Integer.MAX_VALUE;
            dataChanged = false;
        }

        // Start handling the view scrolling and recycling logic
        invalidate(); // Mark the view as needing drawing

        // Update scroll position if the scroller is still animating
        if (scroller.computeScrollOffset()) {
            scrollX = scroller.getCurrX();
        }

        // Calculate the delta of scroll since last layout
        int dx = lastScrollX - scrollX;

        // Recycle views that are no longer visible
        View child = getChildAt(0);
        // dx is negative when scrollX grows, which moves content left. A child fully past the left
        // edge is recycled and its width added to leftOffset, so the remaining children keep their
        // place.
        while (child != null && child.getRight() + dx <= 0) {
            leftOffset += child.getMeasuredWidth();
            recycledViews.offer(child);
            removeViewInLayout(child);
            leftPosition++;
            child = getChildAt(0);
        }

        // Recycle views that scrolled past the right edge
        child = getChildAt(getChildCount() - 1);
        // A child fully past the right edge is recycled, and rightPosition steps back so that item
        // is fetched again later.
        while (child != null && child.getLeft() + dx >= getWidth()) {
            recycledViews.offer(child);
            removeViewInLayout(child);
            child = getChildAt(getChildCount() - 1);
            rightPosition--;
        }

        // Add new views to the right as they scroll into view
        int rightEdge = 0;
        View rightView = getChildAt(getChildCount() - 1);
        if (rightView != null) {
            rightEdge = rightView.getRight();
        }
        while (rightEdge + dx < getWidth() && rightPosition < adapter.getCount()) {
            // A recycled view, if one is queued, is handed to the adapter for reuse.
            View newRightView = adapter.getView(rightPosition, recycledViews.poll(), this);
            addAndMeasureChild(newRightView, -1);
            rightEdge += newRightView.getMeasuredWidth();

            // Record the furthest scroll position once the last item is laid out
            if (rightPosition == adapter.getCount() - 1) {
                // For example, lastScrollX 0, rightEdge 1500 and width 1080 give a maxScrollX of
                // 420.
                maxScrollX = lastScrollX + rightEdge - getWidth();
            }
            rightPosition++;
        }

        // Calculate the initial edge of the leftmost visible child
        int leftEdge = 0;
        View leftView = getChildAt(0);
        if (leftView != null) {
            leftEdge = leftView.getLeft();
        }

        // Add new views to the left as they scroll into view
        while (leftEdge + dx > 0 && leftPosition >= 0) {
            View newLeftView = adapter.getView(leftPosition, recycledViews.poll(), this);
            addAndMeasureChild(newLeftView, 0);
            leftEdge -= newLeftView.getMeasuredWidth();
            leftPosition--;
            // leftOffset moves left by the new child's width so the existing children stay in
            // place.
            leftOffset -= newLeftView.getMeasuredWidth();
        }

        // Calculate the starting offset for the first child
        if (getChildCount() > 0) {
            if (firstLayout) {
                // Center the first view for the initial layout
                DisplayMetrics dm = getResources().getDisplayMetrics();
                // Uses the display width, not this view's width: a 1080 screen and a 300-wide
                // first child give a leftOffset of 390.
                leftOffset = (dm.widthPixels - getChildAt(0).getMeasuredWidth()) / 2;
                firstLayout = false;
            }
            // Adjust left offset by the delta of scroll to simulate scrolling
            leftOffset += dx;
            int left1 = leftOffset;
            for (int i = 0; i < getChildCount(); i++) {
                View child2 = getChildAt(i);
                int childWidth = child2.getMeasuredWidth();
                child2.layout(left1, 0, left1 + childWidth, child2.getMeasuredHeight());
                left1 += childWidth;
            }
        }
        // Adjust the scroll distance remaining
        distanceRemaining -= Math.abs(dx);

        // Update lastScrollX for the next layout pass
        lastScrollX = scrollX;

        // Handle auto scrolling or continue scrolling animation
        if (scroller.computeScrollOffset()) {
            // Continue scrolling animation
            post(new Runnable() {
                @Override
                public void run() {
                    // Layout is requested again while the Scroller is still running; these
                    // repeated passes are what advance the animation.
                    requestLayout();
                }
            });
        } else {
            if (autoScrolling) {
                // Start auto scrolling
                if (distanceRemaining > 0) {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            if (scrollDirection == 0) {
                                // Starts from the current position and scrolls by
                                // distanceRemaining in the chosen direction; later passes consume
                                // that distance.
                                getScroller().startScroll(scrollX, 0, -distanceRemaining, 0);
                            }
                            if (scrollDirection == 1) {
                                getScroller().startScroll(scrollX, 0, distanceRemaining, 0);
                            }
                            requestLayout();
                            new StringBuilder().append("Distance remaining: ").append(distanceRemaining);
                        }
                    });
                } else {
                    // Stop auto scrolling if there is no distance remaining
                    autoScrolling = false;
                    new StringBuilder().append("Distance remaining: ").append(distanceRemaining);
                }
            }
        }
    }

    public Scroller getScroller() {
        return scroller;
    }


}
