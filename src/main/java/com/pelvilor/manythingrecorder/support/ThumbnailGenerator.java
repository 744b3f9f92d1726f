/*
 * Center-crops the static still bitmap to 4:3 and scales it, either to JPEG bytes at one of two
 * sizes or to a 480x360 Bitmap. All state is static and is set from outside through the setters.
 * Output exists only while captureMode is 1 and a still has been supplied; otherwise the getters
 * return null.
 */
package com.pelvilor.manythingrecorder.support;

import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;

import com.pelvilor.utils.IoUtils;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;

/**
 * Crops and scales the current still image into JPEG thumbnail images
 */
public class ThumbnailGenerator {

    private static final String logTag = ThumbnailGenerator.class.getSimpleName();

    // Aspect ratio (4:3) that images are cropped to before scaling
    private static final double CROP_ASPECT = 1.3333333333333333;

    /**
     * No setter changes these, so getScaledBitmap always yields 480x360.
     */
    private static int thumbWidth = 480;
    private static int thumbHeight = 360;

    /**
     * The still is the only source read for output; the volatile references let a bitmap set on
     * one thread be seen by readers on another.
     */
    private static volatile Bitmap stillBitmap = null;
    private static volatile Bitmap thumbBitmap = null;

    private static boolean ready = false;

    //
    // Only mode 1 provides the still bitmap
    //
    private static int captureMode = 1;

    /**
     * Type 0 gives 480x360 at JPEG quality 70 and type 1 gives 192x144 at quality 100. Any other
     * type compresses nothing and returns an empty array, while a missing still returns null.
     */
    public static byte[] getThumbnailBytes(int type) {

        ByteArrayOutputStream bytes = null;
        FileOutputStream fos = null;
        byte[] thumbnail = null;

        try {

            bytes = new ByteArrayOutputStream();
            Bitmap currentBitmap = getCurrentBitmap();
            if (currentBitmap == null) return thumbnail;

            if (type == 0) {

                int width = 480;
                int height = 360;
                Bitmap scaledBitmap = Bitmap.createScaledBitmap(cropToAspect(currentBitmap), width, height, true);
                scaledBitmap.compress(CompressFormat.JPEG, 70, bytes);

            }else if(type == 1){
                int width = 192;
                int height = 144;
                Bitmap scledBitmap = Bitmap.createScaledBitmap(cropToAspect(currentBitmap), width, height, true);
                scledBitmap.compress(CompressFormat.JPEG,100, bytes);
            }

            thumbnail = bytes.toByteArray();


        } finally {
            IoUtils.closeQuietly(fos);
            IoUtils.closeQuietly(bytes);
        }

        return thumbnail;
    }

    public static Bitmap getScaledBitmap() {
        Bitmap currentBitmap = getCurrentBitmap();
        if (currentBitmap == null) return null;

        return Bitmap.createScaledBitmap(cropToAspect(currentBitmap), thumbWidth, thumbHeight, true);
    }

    private static Bitmap getCurrentBitmap() {
        Bitmap currentBitmap;

        if (captureMode == 1) {
            currentBitmap = stillBitmap;
        } else {
            currentBitmap = null;
        }
        return currentBitmap;
    }

    /**
     * For 1920x1080 the ratio is 1.78, so the width becomes 1080 times 4/3 = 1440 and 240 columns
     * are dropped from each side; 1000x1000 keeps 750 rows starting at row 125.
     */
    private static Bitmap cropToAspect(Bitmap src) {

        Bitmap resizedBitmap;

        // The ratio comes from src; a source already at 4:3 is returned uncropped.
        double srcAspect = (double) src.getWidth() / (double) src.getHeight();

        if (srcAspect == CROP_ASPECT) {
            resizedBitmap = src;
        } else if (srcAspect > CROP_ASPECT) {

            // Crop the sides
            int pixelWidth = (int) (src.getHeight() * CROP_ASPECT);
            int pointswidth = (src.getWidth() - pixelWidth) / 2;
            // The clamps keep the rectangle inside src when rounding of the computed size would
            // push it past the edge.
            if (pointswidth < 0)
                pointswidth = 0;
            if (pixelWidth + pointswidth > src.getWidth()) {
                pixelWidth = src.getWidth() - pointswidth;
            }

            resizedBitmap = Bitmap.createBitmap(src, pointswidth, 0, pixelWidth, src.getHeight());
        } else {

            // Crop top and bottom
            int pixelHeight = (int) (src.getWidth() / CROP_ASPECT);
            int pointsHeight = (src.getHeight() - pixelHeight) / 2;
            if (pointsHeight < 0)
                pointsHeight = 0;
            if (pixelHeight + pointsHeight > src.getHeight()) {
                pixelHeight = src.getHeight() - pointsHeight;
            }

            resizedBitmap = Bitmap.createBitmap(src, 0, pointsHeight, src.getWidth(), pixelHeight);
        }

        return resizedBitmap;
    }

    public static int getThumbWidth() {
        return thumbWidth;
    }

    public static int getThumbHeight() {
        return thumbHeight;
    }

    public static void setStillBitmap(Bitmap passedInStillBitmap) {
        stillBitmap = passedInStillBitmap;
    }

    public static void setThumbBitmap(Bitmap passedInThumbBitmap) {
        thumbBitmap = passedInThumbBitmap;
    }

    /**
     * Any value other than 1 makes both getters return null until it is set back.
     */
    public static void setCaptureMode(int passedInCaptureMode) {
        captureMode = passedInCaptureMode;
    }
}
