/*
 * Drives the RRC controls against the display process, which prints each message it receives, and
 * waits for the expected line with harness.printed. linked() brings the app to the player screen
 * with the link up and the video surface sized. The tests then touch the sidebar keys, knob,
 * joystick, picture and swipe area, comparing printed lines and drawable colours. Losing the link
 * by close or by reset must turn RRC, touch and the swipe area off. Touch must stay off for a
 * model name without the E, and the first-run dialog must show only once.
 */
package com.selvirex.RayControl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 7 to 13: the RRC link and what it carries, the sidebar and the first-run dialog. */
@RunWith(RobolectricTestRunner.class)
public class RemoteControlTest {
    private final Harness harness = new Harness();

    @After
    public void close() throws Exception {
        harness.close();
    }

    /** The app on the player screen with the RRC link up, against the stand-in of the given model. */
    private MainActivity linked(String model) throws Exception {
        // Port 8564 carries video and 8565 RRC, with the camera channel off; the model name is
        // handed to the display process.
        harness.display("--port", "8564", "--rrc-port", "8565", "--no-pt", "--model", model);
        MainActivity activity = harness.launchAllowed();
        // The width must be above 0 because the surfaceChanged call below passes the laid-out
        // size.
        assertTrue(Harness.waitFor(() -> activity.findViewById(R.id.surfaceView1) != null
                && MainActivity.isRRCEnabled() && harness.hasPrinted(".*rrc link from.*")
                && activity.findViewById(R.id.swipe_area).isEnabled() && view(activity, R.id.surfaceView1).getWidth() > 0, 30));
        // The host's part: the surface is there at the view's size (the system calls surfaceChanged).
        View video = view(activity, R.id.surfaceView1);
        shadowOf((SurfaceView) video).getFakeSurfaceHolder().emitSurfaceChanged(PixelFormat.RGB_565, video.getWidth(), video.getHeight());
        return activity;
    }

    private static int colour(Drawable drawable) {
        // Reads the pixel at (2, 2) of a bitmap drawable; two drawables count as the same when
        // that pixel matches, which is how the press and rest backings are told apart.
        return ((BitmapDrawable) drawable).getBitmap().getPixel(2, 2);
    }

    private static int colour(MainActivity activity, int drawable) {
        return colour(activity.getResources().getDrawable(drawable));
    }

    private static View view(MainActivity activity, int id) {
        return activity.findViewById(id);
    }

    private static void centreTouch(View view, int action, float dx, float dy) {
        // dx and dy are offsets from the view's centre, in view coordinates.
        Harness.touch(view, action, view.getWidth() / 2f + dx, view.getHeight() / 2f + dy);
    }

    @Test
    public void theLinkCarriesTheSessionAndItsCloseTurnsRrcOff() throws Exception {
        MainActivity activity = linked("E120");
        assertTrue(activity.isTouchEnabled());
        centreTouch(view(activity, R.id.home_button), MotionEvent.ACTION_DOWN, 0, 0);
        // The first RRC session carries id 1 in the printed line.
        assertTrue(harness.printed("rrc session 1 key 0x76 press", 5));
        // Both commands reach the display process's input in order; afterwards RRC must be off,
        // with touch and the swipe area disabled.
        harness.tell("withdraw");
        harness.tell("close");
        assertTrue(Harness.waitFor(() -> !MainActivity.isRRCEnabled() && !activity.isTouchEnabled()
                && !view(activity, R.id.swipe_area).isEnabled(), 10));
    }

    @Test
    public void aLinkDroppedWithAResetTurnsRrcOffToo() throws Exception {
        MainActivity activity = linked("E120");
        // A link dropped by reset must give the same result as an orderly close.
        harness.tell("reset");
        assertTrue(Harness.waitFor(() -> !MainActivity.isRRCEnabled() && !activity.isTouchEnabled()
                && !view(activity, R.id.swipe_area).isEnabled(), 10));
    }

    @Test
    public void touchStaysOffForAModelWithoutE() throws Exception {
        // A model name that does not start with E keeps touch disabled.
        MainActivity activity = linked("C125");
        assertFalse(activity.isTouchEnabled());
    }

    @Test
    public void sidebarKeysSendPressAndReleaseAndLightTheirBacking() throws Exception {
        MainActivity activity = linked("E120");
        // Each row holds the key view, the view behind it that lights up, and the key code that
        // the display prints.
        int[][] keys = {{R.id.menu_button, R.id.menu_button_back, 0x78}, {R.id.range_in_button, R.id.range_in_button_back, 0x22}};
        for (int[] key : keys) {
            centreTouch(view(activity, key[0]), MotionEvent.ACTION_DOWN, 0, 0);
            assertEquals(colour(activity, R.drawable.control_button_press), colour(view(activity, key[1]).getBackground()));
            // The printed code is matched as two upper-case hex digits, for example 0x22 for the
            // range-in key.
            assertTrue(harness.printed(String.format("key 0x%02X press", key[2]), 5));
            centreTouch(view(activity, key[0]), MotionEvent.ACTION_UP, 0, 0);
            assertEquals(colour(activity, R.drawable.control_buttons_rest), colour(view(activity, key[1]).getBackground()));
            assertTrue(harness.printed(String.format("key 0x%02X release", key[2]), 5));
        }
        // A gesture that is cancelled, e.g. taken over by a parent view, releases the key too.
        centreTouch(view(activity, R.id.wpt_button), MotionEvent.ACTION_DOWN, 0, 0);
        centreTouch(view(activity, R.id.wpt_button), MotionEvent.ACTION_CANCEL, 0, 0);
        assertEquals(colour(activity, R.drawable.control_buttons_rest), colour(view(activity, R.id.wpt_button_back).getBackground()));
        assertTrue(harness.printed("key 0x77 release", 5));
    }

    @Test
    public void aKnobTurnOfMoreThan24DegreesSendsAStep() throws Exception {
        MainActivity activity = linked("E120");
        View knob = view(activity, R.id.rotary);
        // Two pixels inside half the smaller side, so the touches stay on the knob.
        float radius = Math.min(knob.getWidth(), knob.getHeight()) / 2f - 2;
        // Starts straight above the centre, since y grows downward.
        centreTouch(knob, MotionEvent.ACTION_DOWN, 0, -radius);
        assertTrue(harness.printed("knob step 0 total 0", 5));
        // Eight moves along the circle, 5 to 40 degrees clockwise: x = r·sin a and y = −r·cos a. A
        // step is expected once the turn passes 24 degrees, first possible at the 25-degree move.
        for (int degrees = 5; degrees <= 40; degrees += 5) {
            double angle = Math.toRadians(degrees);
            centreTouch(knob, MotionEvent.ACTION_MOVE, (float) (radius * Math.sin(angle)), (float) (-radius * Math.cos(angle)));
        }
        assertTrue(harness.printed("knob step 24 total 24", 5));
    }

    @Test
    public void theJoystickSendsArrowsOnAMoveAndEnterOnATap() throws Exception {
        MainActivity activity = linked("E120");
        View joystick = view(activity, R.id.joystick);
        centreTouch(joystick, MotionEvent.ACTION_DOWN, 0, 0);
        // Moves left by 10 and then 30 pixels from the centre; a left-arrow press must follow.
        centreTouch(joystick, MotionEvent.ACTION_MOVE, -10, 0);
        centreTouch(joystick, MotionEvent.ACTION_MOVE, -30, 0);
        assertTrue(harness.printed("key 0x25 press", 5));
        centreTouch(joystick, MotionEvent.ACTION_UP, -30, 0);
        assertTrue(harness.printed("key 0x25 release", 5));
        // A press and release at the centre with no move is a tap, expected as an Enter press
        // followed by its release.
        centreTouch(joystick, MotionEvent.ACTION_DOWN, 0, 0);
        centreTouch(joystick, MotionEvent.ACTION_UP, 0, 0);
        assertTrue(harness.printed("key 0x0D press", 5));
        assertTrue(harness.printed("key 0x0D release", 5));
    }

    @Test
    public void touchOnThePictureSendsPositionsAndLeavingItSendsUpOnTheEdge() throws Exception {
        MainActivity activity = linked("E120");
        View video = view(activity, R.id.surfaceView1);
        // The offsets are the picture's top-left corner in the view, so a touch there prints x 0 y
        // 0.
        float x = MainActivity.getXOffset();
        float y = MainActivity.getYOffset();
        Harness.touch(video, MotionEvent.ACTION_DOWN, x, y);
        assertTrue(harness.printed("touch DOWN id 1 x 0 y 0", 5));
        Harness.touch(video, MotionEvent.ACTION_MOVE, x + 40, y + 30);
        assertTrue(harness.printed("touch MOVE id 1", 5));
        // y − 10 is above the picture; leaving it must send UP with y 0 and a non-zero x from the
        // 40-pixel move.
        Harness.touch(video, MotionEvent.ACTION_MOVE, x + 40, y - 10);
        assertTrue(harness.printed("touch UP id 1", 5));
        // The regex needs x to start with a digit from 1 to 9, so x 0 fails.
        assertTrue(harness.hasPrinted(".*touch UP id 1 x [1-9][0-9]* y 0"));
    }

    @Test
    public void aTapOnTheSwipeAreaSlidesTheSidebarOut() throws Exception {
        MainActivity activity = linked("E120");
        View swipe = view(activity, R.id.swipe_area);
        centreTouch(swipe, MotionEvent.ACTION_DOWN, 0, 0);
        centreTouch(swipe, MotionEvent.ACTION_UP, 0, 0);
        // 400 ms and then 60 frames of 16 ms, about 1.36 s of looper time in all, so the slide
        // animation can finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        for (int frame = 0; frame < 60; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
        ImageView arrow = (ImageView) view(activity, R.id.swipe_arrow);
        assertEquals(colour(activity, R.drawable.swipe_arrow_out), colour(arrow.getDrawable()));
        // After the slide, the arrow shows the out image and the canvas scale equals
        // SidebarManager.hiddenScale to within 0.001.
        assertEquals(SidebarManager.hiddenScale, MainActivity.getCanvasScale(), 0.001f);
    }

    @Test
    public void theFirstRunDialogShowsOnceAndTheFlagIsKept() throws Exception {
        MainActivity activity = linked("E120");
        // Sending what 2 to the layout handler brings up the first-run dialog with the
        // tablet-touch text.
        activity.getLayoutHandler().sendEmptyMessage(2);
        assertTrue(Harness.waitFor(() -> Harness.dialogs().contains(activity.getString(R.string.RRC_tablet_touch)), 2));
        Dialog shown = ShadowDialog.getLatestDialog();
        shown.dismiss();
        // Sent again after dismissing: the firstrun flag, now false, must keep the dialog from
        // showing again.
        activity.getLayoutHandler().sendEmptyMessage(2);
        Harness.waitFor(() -> false, 0.5);
        assertFalse(shown.isShowing());
        assertFalse(activity.getSharedPreferences("RRC PREFERENCES", 0).getBoolean("firstrun", true));
    }
}
