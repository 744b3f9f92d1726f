/*
 * Turns camera thumbnails into per-cell motion levels and relays the motion2 analyzer's callbacks
 * to a MotionListener. The constructor reads sensitivity, camera-facing and auto-adjust settings
 * plus the cell mask from SharedPreferences, then builds the analyzer as an anonymous subclass
 * whose hooks read this object's fields. A caller stores a Bitmap in frame and then asks the
 * analyzer to process it. computeCellLevels samples every fourth pixel in each direction across a
 * 6 by 10 grid and compares each sample with its value from the previous call. MotionController
 * and the task classes write frame, motionSensitivity, autoSensitivityAdjust and motionMask
 * directly, and the hooks see those values on their next call.
 */
package com.pelvilor.manythingrecorder.motion;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.pelvilor.manythingrecorder.settings.MotionGridStore;
import com.pelvilor.manythingrecorder.support.MetadataQueue;
import com.pelvilor.utils.AppUtils;
import com.pelvilor.utils.DebugLog;

import org.json.JSONObject;

/**
  * The motion detector for the Android app. Detects when motion occurs in the camera frame and
  * notifies a listener when motion starts and ends.
  *
  */
public class MotionDetector implements MotionConstants {
    private static final String TAG = MotionDetector.class.getSimpleName();

    /**
     * There is one slot per sampled pixel, taking every fourth column and row: for a 160 by 120
     * thumbnail that is 160*120/4/4 = 1200 slots.
     */
    private static final int sampledPixelCount = (MotionConstants.defaultWidth * MotionConstants.defaultHeight) / 4 / 4;
    /**
     * Cells form 10 columns and 6 rows, and integer division drops leftover pixels: for a height
     * of 125, cellHeight is 20 and the bottom 5 rows are never sampled.
     */
    static final int cellWidth = defaultWidth / 10;
    static final int cellHeight = defaultHeight / 6;

    /**
     * When true, the analyzer hooks call DebugLog.trace and build per-pixel diagnostic strings.
     */
    boolean debugEnabled = false;

    /**
     * This is the bitmap to analyze next, set by ProcessFrameTask. It must cover defaultWidth by
     * defaultHeight, because getPixel throws for coordinates outside the bitmap.
     */
    Bitmap frame;

    private static MotionDetector instance = null;

    /**
     * createAnalyzer builds this in the constructor, and start, stop and most task classes act on
     * the analysis through it.
     */
    public com.pelvilor.manythingrecorder.motion2.MotionDetector analyzer = null;

    /**
      * Auto-sensitivity adjustment flag.
     */
    int autoSensitivityAdjust = 0;

    /** Flag to mark when RGB values in a pixel are the same**/
    public boolean pixelUnchanged;

    /**
     * Read from the FrontFacingCamera preference and reported to the analyzer through prepare; it
     * stays false when prefs is null.
     */
    private boolean frontFacingCamera = false;

    /**
     * The constructor replaces this with the transposed saved grid, indexed [row][column] as 6 by
     * 10 to match computeCellLevels.
     */
    boolean[][] motionMask = new boolean[10][6];

    private MotionListener listener;

    /**
      * Preferences for the motion detector.
     */
    private SharedPreferences prefs;

    /** Sensitivity setting from preferences*/
    int motionSensitivity = 0;

    public MotionDetector(SharedPreferences prefs, MotionListener listener) {
        DebugLog.trace();

        // Sampling steps by 4 pixels, so a width that is not a multiple of 4 makes the constructor
        // throw a RuntimeException before any preference is read.
        if (MotionConstants.defaultWidth % 4 != 0) {
            final String error = String.format("PIXEL_SAMPLE_SPACING (%s) must be a factor of the width (%s)",
                    4, defaultWidth);
            try
            {
                throw new Throwable();
            }
            catch (Throwable throwable)
            {
                // Ignored; the stack trace is not reported.
            }
                    throw new RuntimeException(error);
        }
        String.format("DEFAULT_WIDTH_IN_PIXELS=%s, DEFAULT_HEIGHT_IN_PIXELS=%s, PIXEL_SAMPLE_SPACING=%s",
                defaultWidth, MotionConstants.defaultHeight, 4);

        if(listener == null){
            try
            {
                throw new Throwable();
            }
            catch (Throwable throwable)
            {
                // Ignored; the stack trace is not reported.
            }
        }

        this.prefs = prefs;
        // With no preferences, motionSensitivity and autoSensitivityAdjust stay 0 and
        // frontFacingCamera stays false, so initialize uses sensitivityLevels[0].
        if(this.prefs == null){
            try
            {
                throw new Throwable();
            }
            catch (Throwable throwable)
            {
                // Ignored; the stack trace is not reported.
            }
        }
        else
        {
            // Read only here; later changes arrive through MotionController.setSensitivity, which
            // writes the field directly.
            this.motionSensitivity = AppUtils.getIntPreference("MotionSensitivity", this.prefs);
            this.frontFacingCamera = this.prefs.getBoolean("FrontFacingCamera", false);

            // Add AutoSensitivityAdjust from preferences
            int adjust = AppUtils.getIntPreference("AutoSensitivityAdjust", this.prefs);
            // SetAutoSensitivityTask later rewrites this value as 1 or 0.
            autoSensitivityAdjust = adjust;
        } 

        // The saved grid comes [column][row], and transposing it gives the [row][column] layout
        // that computeCellLevels and getCellMask use.
        this.motionMask = MotionGridStore.transposeGrid(MotionGridStore.loadMotionGrid(prefs));

        // The analyzer is built last, after every field its hooks read has been set.
        analyzer = createAnalyzer(listener);
    }


    public final void start() {
        analyzer.enabled = true;
    }

    public final void stop() {
        // The timeout check runs before enabled is cleared, so it sees the analyzer still enabled.
        analyzer.checkAlertTimeout();
        analyzer.enabled = false;
    }

    /**
     * Builds the analyzer as an anonymous subclass whose hooks read this detector's fields each
     * time they run, so later writes reach it without rebuilding. It also stores listener, which
     * may be null.
     */
    private synchronized com.pelvilor.manythingrecorder.motion2.MotionDetector createAnalyzer(final MotionListener listener) {
        DebugLog.trace();
        final MotionDetector motionDetector = this;
        this.listener = listener;
        final com.pelvilor.manythingrecorder.motion2.MotionDetector result = new com.pelvilor.manythingrecorder.motion2.MotionDetector() {
            // Holds the last sampled red, green and blue per slot in scan order. It starts at
            // zero, so the first frame's differences are measured against black.
            private final int[][] previousColors = new int[sampledPixelCount][3];

            @Override
            public final void onAlert(final long theAlertStartTime) {
                // Each callback checks for a null listener before calling it: onAlert forwards the
                // start time to onMotionStart, and onTrigger calls onMotionEnd.
                if (listener == null) {
                    // No listener is set.
                } else {
                    listener.onMotionStart(theAlertStartTime);
                }
            }

            @Override
            public final void reset() {
                if (listener == null) {
                    // No listener is set.
                } else {
                    final MotionListener current = listener;
                }
            }

            @Override
            public final void onTrigger() {
                if (listener == null) {
                    // No listener is set.
                } else {
                    listener.onMotionEnd();
                }
            }

            // Returns the summed change per cell, indexed [row][column] as 6 by 10. Each cell
            // walks its pixels row by row in steps of 4 and adds each sample's largest channel
            // change since the previous call.
            @Override
            protected final float[][] computeCellLevels() {
                if (motionDetector.debugEnabled) {
                    DebugLog.trace();
                }
                final float[][] result = new float[6][10];
                // The scan visits cells and pixels in the same order every call, so each
                // previousColors slot pairs with the same pixel from frame to frame.
                int pixelCounter = 0;
                for (int areaRow=0; areaRow<6; areaRow++) {
                    for (int areaColumn=0; areaColumn<10; areaColumn++) {
                        result[areaRow][areaColumn] = 0;

                        // Cell bounds are half-open: with cellWidth 16, column 2 covers x from 32
                        // up to but not including 48, sampled at 32, 36, 40 and 44.
                        final int indexOfLeftPixelInCell = areaColumn * cellWidth;
                        final int indexOfLeftPixelInNextCell = (areaColumn + 1) * cellWidth;
                        final int indexOfTopPixelInCell = areaRow * cellHeight;
                        final int indexOfTopPixelInNextCell = (areaRow + 1) * cellHeight;

                        if (motionDetector.debugEnabled) {
                            final String pixelData = String.format("pixelCounter=%s, areaColumn=%s, areaRow=%s, indexOfLeftPixelInCell=%s, indexOfLeftPixelInNextCell=%s, indexOfTopPixelInCell=%s, indexOfTopPixelInNextCell=%s",
                                    pixelCounter, areaColumn, areaRow, indexOfLeftPixelInCell, indexOfLeftPixelInNextCell, indexOfTopPixelInCell, indexOfTopPixelInNextCell);
                        }

                        for (int yIndex = indexOfTopPixelInCell; yIndex < indexOfTopPixelInNextCell; yIndex += 4) {
                            for (int xIndex = indexOfLeftPixelInCell; xIndex < indexOfLeftPixelInNextCell; xIndex += 4) {
                                final int currentPixel = motionDetector.frame.getPixel(xIndex, yIndex);

                                // rgbMax ends as the largest absolute channel difference: previous
                                // (10, 20, 30) and current (15, 5, 31) give 5, 15 and 1, so rgbMax
                                // is 15.
                                int rgbMax = 0;
                                rgbMax = Color.red(currentPixel) - this.previousColors[pixelCounter][0];
                                rgbMax = Math.abs(rgbMax);

                                int t = Color.green(currentPixel);
                                t -= this.previousColors[pixelCounter][1];
                                t = Math.abs(t);
                                if(t > rgbMax)
                                    rgbMax = t;

                                int p = Color.blue(currentPixel);
                                p -= this.previousColors[pixelCounter][2];
                                p = Math.abs(p);
                                if(p > rgbMax)
                                    rgbMax = p;

                                // Mark whether this pixel is unchanged since the previous frame.
                                if(rgbMax == 0)
                                    motionDetector.pixelUnchanged = true;
                                else
                                    motionDetector.pixelUnchanged = false;

                                if(motionDetector.debugEnabled) {
                                    final int deltaRed = Color.red(currentPixel) - this.previousColors[pixelCounter][0];
                                    final int deltaGreen = Color.green(currentPixel) - this.previousColors[pixelCounter][1];
                                    final int deltaBlue = Color.blue(currentPixel) - this.previousColors[pixelCounter][2];

                                    final String pixelData = String.format("x=%s,\ty=%s,\tcurrentPixel=%s,\tdeltaRed(%s-%s=%s),\tdeltaRed(%s-%s=%s),\tdeltaRed(%s-%s=%s),\trgbMax=%s,\tareaMax=%s",
                                                                         xIndex, yIndex, currentPixel,
                                                                         Color.red(currentPixel), previousColors[pixelCounter][0], deltaRed,
                                                                         Color.green(currentPixel), previousColors[pixelCounter][1], deltaGreen,
                                                                         Color.blue(currentPixel), previousColors[pixelCounter][2], deltaBlue,
                                                                         rgbMax, (int) result[areaRow][areaColumn]);
                                }

                                /* Update saved R, G, B color values for later computations */
                                this.previousColors[pixelCounter][0] = Color.red(currentPixel);
                                this.previousColors[pixelCounter][1] = Color.green(currentPixel);
                                this.previousColors[pixelCounter][2] = Color.blue(currentPixel);

                                // A cell's level is a plain sum, so it grows with the number of
                                // samples in the cell: 20 samples each changed by 15 give a level
                                // of 300.
                                result[areaRow][areaColumn] += rgbMax;
                                pixelCounter++;
                            }
                        }
                    }
                }

                // At return, pixelUnchanged holds the result for the last sample taken, which is
                // in the bottom-right cell.
                return result;
            }

            @Override
            public final void initialize() {
                DebugLog.trace();

                thresholds = MotionConstants.sensitivityLevels;
                // threshold is the entry of sensitivityLevels at motionSensitivity, so 5 gives 17,
                // and a value outside 0 to 10 throws ArrayIndexOutOfBoundsException.
                threshold = MotionConstants.sensitivityLevels[motionDetector.motionSensitivity];

                // Only this hook reads autoSensitivityAdjust, so a change made by
                // SetAutoSensitivityTask reaches the analyzer only on the next initialize call.
                sensitivity = motionDetector.autoSensitivityAdjust;
            }

            @Override
            protected final void finishAlert(final long theAlertStartTime) {
                final String motionLevelText = String.format("sendStartAlert: theAlertStartTime=%s, motionScore=%s",
                                                            theAlertStartTime, level);

                // Builds a start-alert event from the start time and the analyzer's current level,
                // then queues it on the shared MetadataQueue.
                JSONObject event = MetadataQueue.INSTANCE.eventFactory.startAlertEvent(theAlertStartTime, level);
                MetadataQueue.INSTANCE.addEvent(event, true);
            }

            @Override
            protected final long currentTime() {
                // Time is in whole seconds, truncated: 12,345 ms gives 12.
                return System.currentTimeMillis()/1000;
            }

            @Override
            protected final boolean prepare() {
                // Reports the FrontFacingCamera preference captured at construction.
                return motionDetector.frontFacingCamera;
            }

            @Override
            protected final void appendText(final char pointer, final String string) {
                if (motionDetector.debugEnabled) {
                    final String motionDebugText = String.format("pointer=%s, length=%s, string=%s",
                                                                pointer, 3, string);
                }
            }

            @Override
            protected final void appendFormatted(final char pointer, final String string, final int num) {
                if (motionDetector.debugEnabled) {
                    final String motionDebugText = String.format("pointer=%s, length=%s, string=%s, args=%s",
                                                                pointer, 3, string, num);
                }
            }

            @Override
            protected final boolean[][] getCellMask() {
                // Returns the array itself rather than a copy, so a mask set by setMotionMask is
                // seen on the next read.
                return motionDetector.motionMask;
            }
        };

        // The analyzer's size is set after construction to the thumbnail size that the cell grid
        // is built on.
        result.width = defaultWidth;
        result.height = defaultHeight;
        return result;
    }
}
