/*
 * Checks the video path against the display process. Its test picture must arrive in the app's
 * bitmap and keep streaming past the connect timer. When the process stops the video, the app
 * offers a reconnect that twice goes back to connecting. On the third end it falls back to a new
 * search, with the stream address cleared.
 */
package com.selvirex.RayControl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 5 and 6: the display's screen in the app, the stream's end and the reconnect. */
@RunWith(RobolectricTestRunner.class)
public class StreamTest {
    private final Harness harness = new Harness();

    @After
    public void close() throws Exception {
        harness.close();
    }

    private static boolean streaming(MainActivity activity) {
        // Streaming counts only when both the state and the video surface are present.
        return activity.getState().getState() == AppState.STREAMING && activity.findViewById(R.id.surfaceView1) != null;
    }

    /** Colour bars of the test picture, left to right: grey, yellow, cyan, green, magenta, red, blue. */
    private static void assertBars(Bitmap bitmap) {
        int[][] bars = {{1, 1, 1}, {1, 1, 0}, {0, 1, 1}, {0, 1, 0}, {1, 0, 1}, {1, 0, 0}, {0, 0, 1}};
        for (int i = 0; i < bars.length; i++) {
            // Samples the middle of each of seven equal bars, at x = width·(2i+1)/14, a quarter of
            // the way down; at 640 wide, bar 0 is read at x 45 and bar 6 at x 594.
            int pixel = bitmap.getPixel(bitmap.getWidth() * (2 * i + 1) / 14, bitmap.getHeight() / 4);
            int[] rgb = {Color.red(pixel), Color.green(pixel), Color.blue(pixel)};
            for (int c = 0; c < 3; c++) {
                // Each channel must be above 128 exactly when the bar's entry is 1.
                assertEquals("bar " + i + " channel " + c + ": " + Integer.toHexString(pixel), bars[i][c] == 1, rgb[c] > 128);
            }
        }
    }

    @Test
    public void theDisplaysPictureReachesTheBitmapAndOutlivesTheConnectTimer() throws Exception {
        harness.display("--port", "8562", "--size", "640x360");
        long start = System.currentTimeMillis();
        MainActivity activity = harness.launchAllowed();
        assertTrue(Harness.waitFor(() -> streaming(activity), 30));
        assertTrue(Harness.waitFor(() -> activity.getBitmap().getWidth() == 640
                && Color.blue(activity.getBitmap().getPixel(600, 90)) > 128, 10));
        assertBars(activity.getBitmap());
        // The connect timer fires 20 s after connecting began; the stream must outlive it.
        Thread.sleep(Math.max(0, start + 25000 - System.currentTimeMillis()));
        assertTrue(Harness.waitFor(() -> streaming(activity) && !activity.isStreamNotActive(), 1));
    }

    @Test
    public void theStreamsEndAsksToReconnectAndTwoFailuresSearchAgain() throws Exception {
        // Port 8563; the stop-video option makes the display process end the stream.
        harness.display("--port", "8563", "--stop-video", "5");
        MainActivity activity = harness.launchAllowed();
        List<AppState> states = harness.states;
        assertTrue(Harness.waitFor(() -> streaming(activity), 30));
        String ended = activity.getString(R.string.cannot_stream, "E120 0470123");
        for (int failures = 0; failures < 2; failures++) {
            assertTrue(Harness.waitFor(() -> Harness.dialogs().contains(ended), 20));
            states.clear();
            DialogHelper.infoDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Each retry must start at CONNECTING and end with STREAMING_ENDED again.
            assertTrue(Harness.waitFor(() -> states.contains(AppState.STREAMING_ENDED), 20));
            assertEquals(AppState.CONNECTING, states.get(0));
        }
        assertTrue(Harness.waitFor(() -> Harness.dialogs().contains(ended), 20));
        // After the third end the address is gone, so the next retry starts a search.
        assertNull(activity.streamAddress);
        states.clear();
        DialogHelper.infoDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Harness.waitFor(() -> !states.isEmpty(), 2));
        assertEquals(AppState.DISCOVERY, states.get(0));
    }
}
