/*
 * Animates the main canvas between its shown and hidden scale and offset over 500 ms. Each frame
 * is pushed into MainActivity's static canvas setters, using the endpoints held in SidebarManager.
 */
package com.selvirex.RayControl;

import android.util.Log;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Provides a scaling transform for the drawable canvas.
 */
public final class CanvasScaleAnimation extends Animation {

    private Boolean reverse;

    public CanvasScaleAnimation (Boolean reverse) {

        // 500ms to slide in and out.
        //
        this.setDuration(500);

        this.reverse = reverse;
        Log.i("CanvasScaleAnimation", "create");
    }

    @Override
    protected final void applyTransformation (float interpolatedTime, Transformation t) {

        float frac = interpolatedTime;

        // Reverse runs from the hidden values back to the shown ones, so frac 0.25 becomes 0.75. A
        // null reverse would throw when it is unboxed here.
        if (reverse) {
            frac = 1f-frac;
        }

        // Linear blend: with shownScale 1, hiddenScale 0.8 and frac 0.5 the scale is 0.9. The X
        // and Y offsets are blended the same way.
        MainActivity.setCanvasScale(
                SidebarManager.shownScale + ((SidebarManager.hiddenScale - SidebarManager.shownScale) * frac));

        MainActivity.setCanvasOffset(
                SidebarManager.shownXOffset + ((SidebarManager.hiddenXOffset - SidebarManager.shownXOffset) * frac),
                SidebarManager.shownYOffset + ((SidebarManager.hiddenYOffset - SidebarManager.shownYOffset) * frac));
    }
}
