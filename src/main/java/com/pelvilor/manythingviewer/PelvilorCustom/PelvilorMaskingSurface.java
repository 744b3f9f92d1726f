/*
 * A transparent SurfaceView kept above other content, on which the user marks cells of a 10 by 6
 * motion-mask grid by touch. surfaceCreated loads the grid from the preferences and starts a
 * MaskingThread. onTouch, on the UI thread, records the finger position and whether the drag turns
 * cells on or off; the thread applies that mode to the cell under the finger and repaints while
 * touchDown holds. surfaceDestroyed stops and joins the thread, then saves the grid. The
 * preferences and the local-device flag should be set before the surface is created, as loading
 * reads both.
 */
package com.pelvilor.manythingviewer.PelvilorCustom;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.pelvilor.manythingrecorder.settings.MotionGridStore;
import com.pelvilor.utils.AppUtils;

public class PelvilorMaskingSurface extends SurfaceView implements SurfaceHolder.Callback, View.OnTouchListener {

    private SurfaceHolder holder;

    /**
     * Canvas size cached by redraw; both stay 0 until the first redraw, so until then no touch
     * falls inside any cell.
     */
    private int canvasWidth;
    private int canvasHeight;
    // 10 columns by 6 rows
    private boolean[][] cells = new boolean[10][6];

    private final int revealValue = 1;
    private final int hideValue = 2;
    /**
     * Written by onTouch on the UI thread and read by MaskingThread, as are touchX, touchY and
     * touchDown, hence volatile.
     */
    private volatile int touchMode;

    private volatile boolean running;
    private boolean surfaceReady = false;

    private Canvas canvas;
    private MaskingThread drawThread;

    private SharedPreferences preferences;

    private boolean localDevice = false;
    private volatile float touchX;
    private volatile float touchY;
    public volatile boolean touchDown;
    public static boolean touchActive = false;

    @Override
    protected void onDraw(final Canvas canvas) {
        // Nothing to do
    }

    public PelvilorMaskingSurface(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.TRANSPARENT);
        // Placed above the window with a transparent pixel format, so cleared cells show the
        // content beneath.
        this.setZOrderOnTop(true);
        // Create a drawing surface and register something to change in it.
        this.holder = getHolder();
        this.holder.setFormat(PixelFormat.TRANSPARENT);
        this.holder.addCallback(this);
    }

    /**
     * Preferences holding the saved masking grid
     */
    public void setPreferences(SharedPreferences prefs) {
        preferences = prefs;
    }

    public void setLocalDevice(boolean isLocalDevice) {
        localDevice = isLocalDevice;
    }

    public final void redraw() {
        // Does nothing until surfaceCreated has run; the size is re-read on each call so hit tests
        // follow surface resizes.
        if (surfaceReady) {
            canvas = holder.lockCanvas();
            // set height & width of canvas
            canvasHeight = canvas.getHeight();
            canvasWidth = canvas.getWidth();
            drawCells();
            drawGrid();
            // Release the surface.
            // NOTE: EVERY lockCanvas needs a counter unlockCanvasAndPost
            holder.unlockCanvasAndPost(canvas);
        }
    }


    private void drawCells() {

        if (surfaceReady) {

            final Paint fillPaint = new Paint();
            fillPaint.setColor(Color.WHITE);

            final Paint clearPaint = new Paint();
            // CLEAR writes transparent pixels whatever the paint colour, so switched-off cells
            // erase earlier white fills.
            clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            fillPaint.setColor(Color.WHITE);

            final boolean fillCells = true;
            final boolean[][] selectedCells = cells;

            // Cell (x, y) spans width/10 by height/6; on a 1000 by 600 canvas, cell (3, 2) covers
            // x 300 to 400 and y 200 to 300.
            for (int x = 0; x < 10; x++) {
                for (int y = 0; y < 6; y++) {

                    // Calculate x and y coordinate
                    final float leftX = (canvasWidth / 10.0f) * x;
                    final float rightX = (canvasWidth / 10.0f) + leftX;
                    final float leftY = (canvasHeight / 6.0f) * y;
                    final float rightY = (canvasHeight / 6.0f) + leftY;
                    final RectF rect = new RectF();

                    rect.set(leftX, leftY, rightX, rightY);
                    // Cells that are on are filled white and all others are wiped back to
                    // transparent, so every frame repaints the whole grid.
                    if (selectedCells[x][y] == fillCells) {
                        canvas.drawRect(rect, fillPaint);

                    } else { // this needs to be cleared
                        canvas.drawRect(rect, clearPaint);
                    }
                }
            }
        }

    }

    /**
     * Draw a grid
     */
    private void drawGrid() {
        if (surfaceReady) {

            final Paint paint = new Paint();
            paint.setColor(Color.GRAY);

            // Gray lines at the 9 inner column boundaries and 5 inner row boundaries, drawn after
            // the cells so they stay visible.
            for (int i = 1; i < 10; i++) {
                canvas.drawLine(i * (canvasWidth / 10.0f), 0, (canvasWidth / 10.0f) * i, canvasHeight, paint);
                for (int j = 1; j < 6; j++) {
                    canvas.drawLine(0, (canvasHeight / 6.0f) * j, canvasWidth, (canvasHeight / 6.0f)
                            * j, paint);
                }
            }
        }
    }

    /**
     * Write out masking preferences
     */
    public final void saveMasks() {
        // The mask is stored flipped for a front facing camera unless the device is local
        final boolean isFrontFacing = AppUtils.getBooleanPreference("FrontFacingCamera", preferences);
        boolean[][] masks = cells;
        // Same condition as loading, so the grid is saved in the orientation it was read in.
        if (!localDevice && isFrontFacing) {
            masks = MotionGridStore.flipVertical(cells);

        }

        MotionGridStore.saveMotionGrid(masks, preferences);
    }

    /**
     * Read the masking preferences again, flipped as in surfaceCreated, and repaint
     */
    public final void reloadMask() {
        // Replaces the cells array outright, so strokes not yet saved are lost.
        final boolean isFrontFacing = AppUtils.getBooleanPreference("FrontFacingCamera", preferences);

        if (!localDevice && isFrontFacing) {
            cells = MotionGridStore.flipVertical(MotionGridStore.loadMotionGrid(preferences));

        } else {
            cells = MotionGridStore.loadMotionGrid(preferences);
        }
        redraw();
    }

    /**
     * Toggle the cells under the user's touch
     */
    @Override
    public boolean onTouch(final View v, final MotionEvent event) {
        // getAction is not masked, so pointer down and up events of a second finger fall through
        // to default and change nothing.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchActive = true;
                touchX = event.getX();
                touchY = event.getY();
                boolean isCellOn = false;
                // Check if the cell they are on is already filled in
                for (int x = 0; x < 10; x++) {
                    for (int y = 0; y < 6; y++) {
                        // Bounds are strict: with width 1000, touchX 300 is in neither column 2
                        // nor column 3, so isCellOn stays false and the drag reveals.
                        if (touchX > (canvasWidth / 10.0f) * x
                                && touchX < ((canvasWidth / 10.0f) * x) + (canvasWidth / 10.0f)
                                && touchY > (canvasHeight / 6.0f) * y
                                && touchY < ((canvasHeight / 6.0f) * y) + (canvasHeight / 6.0f)) {
                            isCellOn = cells[x][y];
                        }

                    }
                }

                // If the cell is on we reset it, else we turn it on
                if (isCellOn) {
                    // The mode is fixed by the first cell touched and kept for the whole drag:
                    // starting on a lit cell erases, starting on a dark one paints.
                    touchMode = hideValue;

                } else {
                    touchMode = revealValue;
                }
                touchDown = true;
                break;
            case MotionEvent.ACTION_MOVE:
                touchDown = true;
                touchX = event.getX();
                touchY = event.getY();
                break;
            case MotionEvent.ACTION_CANCEL:
                touchDown = false;
                break;
            case MotionEvent.ACTION_UP:
                touchDown = false;
                break;
            default:
                break;
        }

        // Consuming every event keeps the MOVE and UP events of the gesture coming to this
        // listener.
        return true;

    }

    /**
     * Background painter started by surfaceCreated; it ends when running turns false.
     */
    public final class MaskingThread extends Thread {

        final Paint fillPaint = new Paint();
        final Paint clearPaint = new Paint();

        @Override
        public final void run() {

            fillPaint.setColor(Color.WHITE);
            clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

            // Repaints only while touchDown is set; after the finger lifts, the loop keeps polling
            // running and touchDown.
            while (running) {

                if (touchDown) {

                    for (int x = 0; x < 10; x++) {
                        for (int y = 0; y < 6; y++) {
                            if (touchX > (canvasWidth / 10.0f) * x
                                    && touchX < (canvasWidth / 10.0f) * x + (canvasWidth / 10.0f)
                                    && touchY > (canvasHeight / 6.0f) * y
                                    && touchY < (canvasHeight / 6.0f) * y + (canvasHeight / 6.0f)) {
                                // Every cell under the finger takes the mode chosen on
                                // ACTION_DOWN, so dragging over a mix of cells makes them all
                                // match.
                                if (touchMode == revealValue) {
                                    cells[x][y] = true;

                                } else {
                                    cells[x][y] = false;
                                }

                            }
                        }
                    }
                    // Locks on this thread and stores the canvas in the shared field that
                    // drawCells and drawGrid paint into.
                    canvas = holder.lockCanvas();
                    drawCells();
                    drawGrid();
                    holder.unlockCanvasAndPost(canvas);
                }
            }
        }
    }

    @Override
    public void surfaceChanged(final SurfaceHolder holder, final int format,
                               final int width, final int height) {

        // Repainting here also refreshes the cached canvas size used by the touch hit tests.
        redraw();

    }

    @Override
    public void surfaceCreated(final SurfaceHolder holder) {
        // Set first so the redraw that follows in surfaceChanged can paint.
        surfaceReady = true;
        // running is cleared in surfaceDestroyed, so each new surface after a destroy loads the
        // grid afresh and starts a new thread.
        if (!running) {
            running = true;
            // We allow visualization of the mask flipped we want to make
            // sure
            // We are modifying the right one

            final boolean isFrontFacing = AppUtils.getBooleanPreference("FrontFacingCamera", preferences);

            if (!localDevice && isFrontFacing) {
                cells = MotionGridStore.flipVertical(MotionGridStore.loadMotionGrid(preferences));

            } else {
                cells = MotionGridStore.loadMotionGrid(preferences);
            }

            drawThread = new MaskingThread();
            drawThread.start();
        }
    }

    @Override
    public void surfaceDestroyed(final SurfaceHolder holder) {
        // Clearing running ends the thread's loop. The join loop retries on InterruptedException
        // until the thread has ended, so saveMasks reads cells only after the thread has stopped
        // writing them.
        running = false;
        surfaceReady = false;
        drawThread.interrupt();
        boolean retry = true;
        while (retry) {
            try {
                drawThread.join();
                retry = false;
            } catch (InterruptedException e) {
                // keep waiting for the draw thread to finish
            }
        }
        // Persist the grid
        saveMasks();

    }
}
