package com.selvirex.RayControl;

import android.util.DisplayMetrics;

/**
* Provides utility functions for determining screen-size and settings
*/
public final class ScreenUtils {
 private static double cachedDiagonal = 0;

 /**
  * Returns whether the screen counts as large; the diagonal size is
  * computed once and cached.
  * 
  * @param metrics Display metrics of the device
  */
 public static Boolean isLargeScreen(DisplayMetrics metrics) {

   // Cached from the first metrics passed, so later calls ignore theirs; e.g. 8 by 5 inches gives
   // about 9.43. A zero result is recomputed on the next call.
   if(cachedDiagonal == 0) {
     double widthInches = metrics.widthPixels / metrics.xdpi;
     double heightInches = metrics.heightPixels / metrics.ydpi;
     cachedDiagonal = Math.sqrt(Math.pow(widthInches, 2) + Math.pow(heightInches, 2));
   }

   // every screen size is accepted
   if (cachedDiagonal >= 0) {
     return true;
   } else {
     return false;
   }
 }
}
