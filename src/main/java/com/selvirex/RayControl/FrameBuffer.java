/*
 * Holds one RGB_565 frame bitmap with its latency and mode. Downloaded frames are copied into it
 * through one static direct buffer shared by all instances. That buffer is sized at 2 bytes per
 * pixel for the current screen, so allocatePixelBuffer must be called again after the screen size
 * changes.
 */
package com.selvirex.RayControl;

import android.graphics.Bitmap;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public final class FrameBuffer {

    private static ByteBuffer pixelBuffer
            = ByteBuffer.allocateDirect(MainActivity.screenWidth * MainActivity.screenHeight * 2);


    public static void allocatePixelBuffer() {
        pixelBuffer = ByteBuffer.allocateDirect(MainActivity.screenWidth * MainActivity.screenHeight * 2);
    }

    Bitmap bitmap = Bitmap.createBitmap(MainActivity.screenWidth, MainActivity.screenHeight, Bitmap.Config.RGB_565);

    private long latency = 0;
    private int mode = 0;


    public final void setMode (int mode) {
        this.mode = mode;
    }

    public final void setLatency (long latency) {
        // Latencies above 200 are stored as 0: 250 becomes 0, while 200 stays 200.
        this.latency = latency > 200? 0 : latency;
    }

    public final void updateBitmap (Bitmap downloadedBitmap) {

        synchronized (pixelBuffer) {

            ((Buffer) pixelBuffer).clear();

            // clear sets the position to 0 so the copy starts at the beginning of the buffer. The
            // rewind after it lets copyPixelsFromBuffer read from byte 0.
            downloadedBitmap.copyPixelsToBuffer(pixelBuffer);
            ((Buffer) pixelBuffer).rewind();

            bitmap.copyPixelsFromBuffer(pixelBuffer);
        }
    }

    public final Bitmap getBitmap () {
        return bitmap;
    }

    public final long getLatency () {
        return latency;
    }

    public final int getMode () {
        return mode;
    }
}
