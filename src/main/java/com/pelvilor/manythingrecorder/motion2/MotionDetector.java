/*
 * Detects motion over a fixed 6x10 grid of cells, with subclasses supplying per-cell levels, the
 * cell mask, the clock and the alert callbacks. Each processFrame call scales cell levels by frame
 * area and subtracts a per-cell baseline, cellOffset, that is recalibrated every 21st frame toward
 * the highest value seen. Cells above threshold raise the peak, which maps to level through the
 * thresholds table. A first detection after eight frames, while enabled and with no camera alert
 * in progress, fires onAlert once until motion stops, and checkAlertTimeout later ends the alert
 * through finishAlert and reset. ActivityCamera.alertInProgress decides whether peaks reset each
 * frame or build up across the alert.
 */
package com.pelvilor.manythingrecorder.motion2;

import com.pelvilor.manythingrecorder.Activities.ActivityCamera;

public abstract class MotionDetector {
    private static final String TAG = MotionDetector.class.getSimpleName();

    private long lastAlertTime;

    private int rateA;
    private int rateB;
    protected int threshold;
    protected int level;

    // cell grid
    private final int[][] cellOffset = new int[6][10];  // longterm average
    private final int[][] cellMax = new int[6][10];     // highest value since last calibration
    private final int[][] cellValue = new int[6][10];   // change from longterm average
    private final int[][] cellPeak = new int[6][10];    // recorded best cell
    private int peakValue;
    protected long alertStartTime;
    public boolean alerting;
    private boolean alertSent;
    private boolean pendingReport;

    private int frameCounter = 0;
    /**
     * Ascending trigger levels; level becomes the last index whose entry is below peakValue, and
     * it keeps its previous value when even entry 0 is not below the peak.
     */
    protected int[] thresholds = new int[11];
    protected int sensitivity = 1;
    private boolean frozen;
    private boolean holding;
    private final int limit = 15;
    private boolean initialized = true;
    public boolean motionDetected;
    private boolean mirrored;
    public int width;
    public int height;
    public boolean enabled;
    public boolean active;
    public float score;
    public boolean alertLatched;
    private int alertFrames;
    private boolean firstRun;

    /**
     * Indexed [row 0..5][column 0..9]; a true cell is ignored and its cellValue is forced to 0.
     */
    abstract protected boolean[][] getCellMask();

    public final int getLevel() {
        return this.level;
    }

    public MotionDetector() {
        this.holding = false;
        this.peakValue = 0;
        this.alertSent = false;
        this.pendingReport = false;
        // Runs inside the superclass constructor, so subclass field initialisers have not run yet
        // when prepare and initialize execute.
        this.mirrored = this.prepare();
        this.rateA = 24;
        this.rateB = 24;
        this.initialize();
        this.motionDetected = false;
        this.alertLatched = false;
        this.alertFrames = 0;
        this.firstRun = true;
    }

    abstract protected boolean prepare();

    abstract public void initialize();

    /**
     * Must supply at least 6 rows of 10 raw levels; each level is divided by the area divisor
     * below.
     */
    abstract protected float[][] computeCellLevels();

    abstract protected void appendText(char target, String text);

    abstract protected void appendFormatted(char target, String format, int value);

    public final void processFrame() {
        int w = this.width;
        int h = this.height;
        float[][] cellLevels = this.computeCellLevels();
        float maxCellValue = 0.0F;
        boolean motionDetectedDebug = false;
        boolean triggered = false;  // will be set true if a trigger level exceeded
        if (this.active) {  // hold detection while active
            this.holding = true;
        }

        // Scales raw levels by frame area; for example, 640x480 gives 307200/960 = 320, while an
        // area under 960 gives 0 and the integer division below throws ArithmeticException.
        int divisor = w * h / 960;
        boolean mirrored = this.mirrored;
        char[] cellPeakDebug = new char[121];
        char[] cellMaxDebug = new char[121];
        char[] cellDebug = new char[121];
        boolean[][] mask = this.getCellMask();
        // Outside an alert the peaks are cleared every frame; during an alert they build up as
        // maxima across frames for the report.
        if(!ActivityCamera.alertInProgress) {
            peakValue = 0;
        }

        int i;
        int i1;
        for(i = 0; i < 6; ++i) {
            for(i1 = 0; i1 < 10; ++i1) {
                if(!ActivityCamera.alertInProgress) {
                    cellPeak[i][i1] = 0;
                }

                // When mirrored, the mask is read with its columns reversed, so cell column 0 uses
                // mask column 9.
                int maskColumn = mirrored?10 - i1 - 1:i1;
                if(mask[i][maskColumn]) {
                    cellValue[i][i1] = 0;
                } else {
                    // get cell value
                    int currentValue = (int)cellLevels[i][i1] / divisor;
                    maxCellValue = currentValue > (int) maxCellValue?currentValue:maxCellValue;
                    // frameCounter 0 is the frame right after a recalibration, so cellMax restarts
                    // from that frame.
                    if (this.frameCounter == 0) {
                        this.cellMax[i][i1] = 0;
                    }

                    if (currentValue > this.cellMax[i][i1]  // keep highest value since last calibration
                            && !this.frozen && !this.holding) { // ignore while frozen or held
                        this.cellMax[i][i1] = currentValue;
                    }

                    // calculate visible motion level (cellValue) as change from longerm average (cellOffset)
                    cellValue[i][i1] = currentValue - cellOffset[i][i1] * 1 * sensitivity;
                    if (cellValue[i][i1] < 0) {
                        cellValue[i][i1] = 0;
                    }

                    // if we're operating (not being held), has the trigger level been reached?
                    if (cellValue[i][i1] > this.threshold && !this.holding) {
                        // if this is a new cell peak, record it and the overall peak
                        if (cellValue[i][i1] > cellPeak[i][i1]) {
                            cellPeak[i][i1] = cellValue[i][i1];
                            if (cellValue[i][i1] > peakValue) {
                                peakValue = cellValue[i][i1];
                            }
                        }

                        motionDetectedDebug = true;
                        triggered = true;
                    }

                    // During an alert, weaker motion above half the threshold and above
                    // thresholds[1] keeps the alert alive, but it does not set triggered, so
                    // onTrigger is not called.
                    if (ActivityCamera.alertInProgress && cellValue[i][i1] > threshold / 2 && cellValue[i][i1] > thresholds[1] &&!holding ) {
                        motionDetectedDebug = true;
                    }

                    // re-calibrate the average to catch up with slow-moving stuff
                    if (this.frameCounter >= 20) {
                        int drift = cellMax[i][i1] - cellOffset[i][i1];
                        if (drift > 0) {
                            // The extra +1 lets a small positive drift still raise the offset:
                            // offset 10 with max 30 gives 13, and with max 11 it gives 11. A
                            // negative drift truncates toward zero, so offset 10 with max 0 gives
                            // 9.
                            this.cellOffset[i][i1] = (int) ((double) this.cellOffset[i][i1] + ((double) drift * 0.1D + 1.0D));
                        } else {
                            this.cellOffset[i][i1] = (int) ((double) this.cellOffset[i][i1] + (double) drift * 0.1D);
                        }
                    }
                }
            }
        }

        // The counter runs 0..20, so recalibration happens on every 21st frame.
        if (this.frameCounter >= 20) {
            this.frameCounter = 0;   // start again..
        } else {
            ++this.frameCounter;
        }

        for(i = 0; i < 11 && this.thresholds[i] < peakValue; ++i) {
            level = i;
        }

        if(!this.active && (this.holding)) {
            this.holding = false;
        }

        if (firstRun) {
            this.alertSent = false;
            this.pendingReport = false;
        }

        // The peak report waits until a camera alert is in progress and alerting has been cleared.
        // It writes two characters per cell, "xx" for masked cells and hex peaks for the rest,
        // then finishes the alert with its recorded start time.
        if(this.pendingReport && ActivityCamera.alertInProgress && !this.alerting) {
            this.pendingReport = false;
            i = 0;

            for (i1 = 0; i1 < 6; ++i1) {
                for (int i11 = 0; i11 < 10; ++i11) {
                    if (mask[i1][mirrored?10 - i11 - 1:i11]) {
                        appendText(cellPeakDebug[i], "xx");
                    } else {
                        appendFormatted(cellPeakDebug[i], "%02x", this.cellPeak[i1][i11]);
                    }

                    i += 2;
                }
            }

            finishAlert(this.alertStartTime);
        }

        // The counter is incremented before the check, so the first eight processed frames can
        // never alert.
        this.alertFrames++;
        if (motionDetectedDebug && this.enabled && this.alertFrames > 8) {
            this.motionDetected = true;
            this.alertLatched = true;
            // alertSent blocks repeated onAlert calls until a frame without motion arrives while
            // no camera alert is running.
            if(!ActivityCamera.alertInProgress && !this.alertSent) {
                this.alertSent = true;
                this.alerting = true;
                this.pendingReport = true;
                this.alertStartTime = currentTime();
                new StringBuilder("stopTime-debug: alertStartTime: ").append(this.alertStartTime);
                this.lastAlertTime = this.alertStartTime;
                this.onAlert(this.alertStartTime);
                i = 0;

                for (i1 = 0; i1 < 6; ++i1) {
                    for (int i11 = 0; i11 < 10; ++i11) {
                        if (mask[i1][mirrored?10 - i11 - 1:i11]) {
                            appendText(cellDebug[i], "xx");
                            appendText(cellMaxDebug[i], "xx");
                            this.cellPeak[i1][i11] = 0;
                        } else {
                            appendFormatted(cellDebug[i], "%02x", this.cellValue[i1][i11]);
                            appendFormatted(cellMaxDebug[i], "%02x", this.cellOffset[i1][i11]);
                            // Seeds the per-cell peaks with the values at alert onset so the later
                            // report includes them.
                            this.cellPeak[i1][i11] = this.cellValue[i1][i11];
                            if (this.cellValue[i1][i11] > peakValue) {
                                peakValue = this.cellValue[i1][i11];
                            }
                        }

                        i += 2;
                    }
                }
            }
        } else if(!motionDetectedDebug && this.alertSent && !ActivityCamera.alertInProgress) {
            this.alertSent = false;
            currentTime();

            for(i = 0; i < 11 && this.thresholds[i] < peakValue; ++i) {
                level = i;
            }
        }

        if (triggered) {
            this.onTrigger();
        }

        // score is 2m - m*m/255 for the largest cell value m; for example, m = 100 gives about
        // 160.8, m = 255 gives 255 and m = 0 gives 0. The first frame leaves score unchanged.
        float newscore = 1.0F + (0xFF - maxCellValue)/255.0f;
        newscore *= maxCellValue;

        if(firstRun) {
            initialized = true;
        } else {
            this.score = newscore;
        }

        firstRun = false;
    }

    abstract public void reset();

    abstract public void onAlert(long startTime);

    abstract protected void onTrigger();

    abstract protected void finishAlert(long startTime);

    /**
     * Acts only during a camera alert and once currentTime() passes alertStartTime; the alerting
     * flag makes finishAlert run at most once here, but reset runs on every such call.
     */
    public final void checkAlertTimeout() {
        if (ActivityCamera.alertInProgress) {
            long now = currentTime();
            if (now > this.alertStartTime) {
                if (this.alerting) {
                    this.alerting = false;
                    this.finishAlert(this.alertStartTime);
                }

                this.reset();
            }
        }

    }

    abstract protected long currentTime();
}
