package com.pelvilor.manythingrecorder.Classes;

import android.graphics.Bitmap;

public class ClassImageManager
{
    // Mode 1 hands out the cached image; any other mode returns null
    public static int displayMode = 1;



    public static volatile Bitmap cachedImage;
    public static long lastCaptureTime;

    public static Bitmap getCachedImage(boolean requestNewImage) {

        if (ClassImageManager.displayMode == 1) {
            return ClassImageManager.cachedImage;
        } else {
            if ((System.currentTimeMillis() - ClassImageManager.lastCaptureTime) >= 500) {
                    //New image required
            }
        }


        return null;
    }


    public static Bitmap cropTo4by3(Bitmap bm) {

        double capS = 4d/3;
        double imageS = (double) bm.getWidth() / bm.getHeight();
        if(imageS == capS) {
            // if image is already at desired ratio, don't crop
            return bm;
        }

        double capSAr = capS; // capture aspect ratio after crop


        Bitmap adjBitmap;
        if(imageS > capS) {
            // more landscape than 4:3, crop width
            // let crop_w/crop_h == 4/3
            int crop_h = bm.getHeight();
            int crop_w = (int)(crop_h * (capSAr));
            int start = (bm.getWidth() - crop_w)/2; // center crop
            if(start < 0) start = 0;

            if(start + crop_w > bm.getWidth()) {
                crop_w = bm.getWidth() - start;
            }

            adjBitmap = Bitmap.createBitmap(bm, start, 0, crop_w,crop_h);
        }
        else {
            // more portrait than 4:3, crop height
            // let crop_w/crop_h == 4/3
            int crop_w = bm.getWidth();
            int crop_h = (int)(crop_w / (capSAr));
            int start = (bm.getHeight() - crop_h)/2; // center crop
            if(start < 0) start = 0;
            if(start + crop_h > bm.getHeight()) {
                crop_h = bm.getHeight() - start;
            }

            adjBitmap = Bitmap.createBitmap(bm, 0, start,crop_w,crop_h);
        }

        return adjBitmap;
    }
}
