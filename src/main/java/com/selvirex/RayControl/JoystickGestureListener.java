/*
 * Turns touches on the joystick view into key messages and direction updates. onDown accepts
 * presses inside the control's circle and swaps in pressed images. onScroll moves the knob and,
 * past a trigger radius, sorts the offset angle into one of eight directions. Taps and long
 * presses send key 13. gestureState records which keys the current drag has sent and stays set
 * until resetGestureState is called, so each drag sends its key presses only once. The radii are
 * static, so the last constructed instance sets them for all instances.
 */
package com.selvirex.RayControl;

import android.content.Context;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Handles touch events on the joystick
 */
public final class JoystickGestureListener extends GestureDetector.SimpleOnGestureListener {


    private static int triggerRadius;
    private static int maxRadius;

    /**
     * Bit set of sent directions: 2, 8, 16 and 4 for the four axes. Diagonals combine two bits: 18
     * = 2|16, 6 = 2|4, 24 = 8|16 and 12 = 8|4.
     */
    private int gestureState = 0;

    private Joystick joystick;


    public JoystickGestureListener (Joystick joystick, Context context) {

        this.joystick = joystick;
        maxRadius = (int)context.getResources().getDimension(R.dimen.max_joystick_radius);
        triggerRadius = (int)context.getResources().getDimension(R.dimen.joystick_trigger_radius);
    }

    private static double distance (float dx, float dy) {
        return Math.sqrt(dx*dx + dy*dy);
    }

    private void sendKey (byte key, byte state) {
        this.joystick.sendMessage(MessageBuilder.buildCommandMessage(key, state));
    }

    public final int getGestureState() {
        return gestureState;
    }

    public final void resetGestureState () {
        gestureState = 0;
    }

    @Override
    public final boolean onDown (MotionEvent e) {

        // Offset from the view centre. A press outside the circle of radius width/2 (integer
        // division) is reported as not handled.
        float offsetX = e.getX() - this.joystick.getWidth() / 2;
        float offsetY = e.getY() - this.joystick.getHeight() / 2;

        double distanceFromCenter = distance(offsetX, offsetY);
        if (distanceFromCenter > this.joystick.getWidth() / 2) {
            return false;
        }

        // Change image to 'click'
        this.joystick.setImageDrawable(this.joystick.getResources().
                getDrawable(R.drawable.control_joystick_press));

        this.joystick.getRotaryBackground().
                setImageDrawable(this.joystick.getResources().
                        getDrawable(R.drawable.control_rotary_joystick_bg_press));

        return true;
    }


    @Override
    public final void onLongPress (MotionEvent e) {
        this.joystick.markTapPending();
        // A long press sends key 13 with state 1 only; no state-2 message follows here.
        sendKey((byte) 13, (byte) 1);
    }

    @Override
    public final boolean onScroll (MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

        joystick.setImageDrawable(joystick.getResources().
                getDrawable(R.drawable.control_joystick_move));

        joystick.getRotaryBackground().
                setImageDrawable(joystick.getResources().
                        getDrawable(R.drawable.control_rotary_joystick_bg_rest));

        // GestureDetector gives distanceX as the previous position minus the current one. The
        // stored offset therefore moves opposite to the finger's travel since the last scroll
        // event.
        float offsetX = joystick.getOffsetX() + distanceX;
        float offsetY = joystick.getOffsetY() + distanceY;

        double len = distance(offsetX, offsetY);
        // Clamps the length to maxRadius and keeps the direction. With maxRadius 100, offset (120,
        // 160) has length 200 and scale 0.5, giving (60, 80).
        if (len > maxRadius) {
            double scale = maxRadius / len;
            offsetX = (float) (offsetX * scale);
            offsetY = (float) (scale * offsetY);
            len = maxRadius;
        }

        joystick.setOffsetX(offsetX);
        joystick.setOffsetY(offsetY);

        // Below triggerRadius nothing is sent. Past it, len is nonzero, so the cosine below has a
        // nonzero divisor.
        if (len > triggerRadius) {
            float jx = joystick.getOffsetX();
            float jy = joystick.getOffsetY();

            // cosangle is the cosine of the angle from the horizontal axis. Above 0.987 means
            // within about 9 degrees of horizontal, below 0.156 within about 9 degrees of
            // vertical, and 0.642 to 0.766 means 40 to 50 degrees, the diagonals. Angles in the
            // gaps between these bands send nothing; offset (60, 80) gives 0.6 and falls in such a
            // gap.
            double cosangle = Math.abs(jx) / distance(jx, jy);

            if (joystick.getOffsetX() > 0 && cosangle > 0.987) {

                // sendDirection runs on every scroll event in this band unless gestureState
                // already equals this band's value. The key is sent only while gestureState is
                // still 0, so moving into another band mid-drag calls sendDirection but sends no
                // new key. Offset (99, 10) gives cosangle 0.995, which sends key 37 and sets
                // gestureState to 2.
                if (gestureState != 2) {
                    joystick.sendDirection();
                }

                if (gestureState == 0) {
                    sendKey((byte) 37, (byte) 1);
                    gestureState |= 2;
                }
            } else if (cosangle > 0.987) {

                // Reached for a negative X offset near horizontal: (-99, 10) sends key 39 and sets
                // bit 8.
                if (gestureState != 8) {
                    joystick.sendDirection();
                }

                if (gestureState == 0) {
                    sendKey((byte) 39, (byte) 1);
                    gestureState |= 8;
                }
            } else if (joystick.getOffsetY() > 0 && cosangle < 0.156) {

                // A positive Y offset near vertical sends key 38 and sets bit 16. The next branch
                // covers the other vertical direction with key 40 and bit 4.
                if (gestureState != 16) {
                    joystick.sendDirection();
                }

                if (gestureState == 0) {
                    sendKey((byte) 38, (byte) 1);
                    gestureState |= 16;
                }
            } else if (cosangle < 0.156) {

                if (gestureState != 4) {
                    joystick.sendDirection();
                }

                if (gestureState == 0) {
                    sendKey((byte) 40, (byte) 1);
                    gestureState |= 4;
                }
            } else if (cosangle > 0.642 && cosangle < 0.766) {

                // Diagonals send both axis keys with state 1 and set the combined bits. For
                // example, (70, 70) gives cosangle 0.707, so keys 37 and 38 are sent and
                // gestureState becomes 18.
                if (joystick.getOffsetX() > 0) {

                    if (joystick.getOffsetY() > 0) {

                        if (gestureState != 18) {
                            joystick.sendDirection();
                        }

                        if (gestureState == 0) {
                            sendKey((byte) 37, (byte) 1);
                            sendKey((byte) 38, (byte) 1);
                            gestureState |= 18;
                        }
                    } else {

                        if (gestureState != 6) {
                            joystick.sendDirection();
                        }

                        if (gestureState == 0) {
                            sendKey((byte) 37, (byte) 1);
                            sendKey((byte) 40, (byte) 1);
                            gestureState |= 6;
                        }
                    }
                } else {
                    if (joystick.getOffsetY() > 0) {

                        if (gestureState != 24) {
                            joystick.sendDirection();
                        }

                        if (gestureState == 0) {
                            sendKey((byte) 39, (byte) 1);
                            sendKey((byte) 38, (byte) 1);
                            gestureState |= 24;
                        }
                    } else {

                        if (gestureState != 12) {
                            joystick.sendDirection();
                        }

                        if (gestureState == 0) {
                            sendKey((byte) 39, (byte) 1);
                            sendKey((byte) 40, (byte) 1);
                            gestureState |= 12;
                        }
                    }
                }
            }
        }

        // Every scroll is reported as handled, even when nothing was sent.
        return true;
    }

    @Override
    public final boolean onSingleTapUp (MotionEvent e) {

        Log.i("streamer-joystick", "Single tap up");

        byte key = 13;
        sendKey(key, (byte) 1);
        try
        {
            // Sends a press (state 1), pauses 50 ms, then sends a release (state 2), blocking the
            // calling thread. If the sleep is interrupted, the release is not sent.
            Thread.sleep(50);
            sendKey(key, (byte) 2);
        }
        catch (InterruptedException e1)
        {
            e1.printStackTrace();
        }

        return true;
    }
}
