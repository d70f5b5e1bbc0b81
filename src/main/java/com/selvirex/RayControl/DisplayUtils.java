/*
 * Display helpers that read the screen density and scale a default-density value by how the screen
 * compares with an 800 by 480 reference.
 */
package com.selvirex.RayControl;

import android.content.Context;
import android.util.DisplayMetrics;

public final class DisplayUtils {

    public static float referenceWidth = 800f;
    public static float referenceHeight = 480f;


    /**
     *  convenience method to get device pixel density
     */
    public static double getDensity (Context context) {
        return context.getResources().getDisplayMetrics().density;
    }


    public static int scaledPixels (int xPixels, int yPixels, double density) {

        double wScale = (Math.max(xPixels, yPixels)/referenceWidth);
        double hScale = (Math.min(xPixels, yPixels)/referenceHeight);

        double densityActual = DisplayMetrics.DENSITY_DEFAULT * density;
        // The smaller scale wins. For 1280x800 at density 2, wScale is 1.6 and hScale is 1.67,
        // giving 1.6 × 160 × 2 = 512. Using max and min makes the result the same in either
        // orientation.
        double densityCorrected = wScale < hScale ? wScale * densityActual : hScale * densityActual;
        return (int)Math.round(densityCorrected);
    }
}
