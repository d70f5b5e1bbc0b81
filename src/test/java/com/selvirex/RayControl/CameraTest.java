/*
 * Runs the app against the display process with its camera port open and checks the
 * orientation-driven camera path. The status ping makes the align toggle appear, and sensor events
 * while the toggle is checked become an angle message that the display prints. A "camera off"
 * command then hides the toggle again. A second case occupies the camera's port first and checks
 * that pausing still lets go of the wake lock and leaves the camera controller off.
 */
package com.selvirex.RayControl;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.Surface;
import android.view.View;

import java.net.DatagramSocket;
import java.net.InetSocketAddress;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowPowerManager;

/** Job 14: the pan-tilt camera aimed from the tablet's orientation. */
@RunWith(RobolectricTestRunner.class)
public class CameraTest {
    /**
     * Each test gets a new harness; close() below pauses and destroys the activity and ends every
     * display process the harness started.
     */
    private final Harness harness = new Harness();

    @After
    public void close() throws Exception {
        harness.close();
    }

    @Test
    public void theStatusShowsTheToggleWhichSendsTheAveragedAnglesUntilTheStatusStops() throws Exception {
        harness.display("--port", "8566", "--rrc-port", "8567", "--pt-port", "8568");
        MainActivity activity = harness.launchAllowed();
        // Pins the display to its natural rotation, the frame that the sensor values below are
        // written for.
        shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_0);
        assertTrue(harness.printed("camera ping", 30));
        assertTrue(Harness.waitFor(() -> activity.alignCameraView != null
                && activity.alignCameraView.getVisibility() == View.VISIBLE, 30));

        activity.alignCameraToggle.setChecked(true);
        // Upright, facing east, looking 30 degrees up: in device axes up is (0, cos 30, -sin 30),
        // east (the back's heading) (0, -sin 30, -cos 30), north (-1, 0, 0).
        SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        Sensor magnetometer = sensors.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        // Gravity of 9.81 split by the 30-degree tilt: 9.81·cos 30 = 8.496 on y and 9.81·sin 30 =
        // 4.905 on z, with z negative.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[] {0f, 8.496f, -4.905f}).build());
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(magnetometer).setValues(new float[] {-20f, -34.641f, 20f}).build());
        // East is a quarter turn, π/2 = 1.571 rad of pan, and 30 degrees is π/6 = 0.524 rad of
        // tilt, each printed to three decimals.
        assertTrue(harness.printed("camera angles pan 1.571 tilt 0.524", 5));

        // The command goes to the display process's standard input; the toggle's view must be gone
        // within 15 s.
        harness.tell("camera off");
        assertTrue(Harness.waitFor(() -> activity.alignCameraView.getVisibility() == View.GONE, 15));
    }

    @Test
    public void aStatusPortInUseLeavesNoReceiverAndPauseStillReleasesAll() throws Exception {
        // Held without address reuse, so the app's status receiver cannot bind the camera's port.
        try (DatagramSocket taken = new DatagramSocket(new InetSocketAddress("127.0.0.2", 8582))) {
            // The camera port 8582 is the one already held by the socket above, on 127.0.0.2.
            harness.display("--port", "8580", "--rrc-port", "8581", "--pt-port", "8582");
            MainActivity activity = harness.launchAllowed();
            assertTrue(harness.printed("camera ping", 30));
            // Pause runs with the status receiver never bound, yet it must still release the wake
            // lock and leave the camera off.
            harness.controller.pause();
            assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
            assertFalse(activity.cameraController.isCameraOn());
        }
    }
}
