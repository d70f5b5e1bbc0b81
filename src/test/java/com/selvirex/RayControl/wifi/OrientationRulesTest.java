package com.selvirex.RayControl.wifi;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/** The rules that camera aiming rests on: averaging angles and the angles of a device pose. */
@RunWith(RobolectricTestRunner.class)
public class OrientationRulesTest {

    @Test
    public void averagesHoldAcrossTheSeamAndKeepTheLast25Samples() {
        AngleAverager seam = new AngleAverager();
        seam.addSample(3.1f);
        seam.addSample(-3.1f);
        assertEquals(Math.PI, Math.abs(seam.getAverage()), 0.001);

        AngleAverager window = new AngleAverager();
        window.addSample(-1f);
        for (int i = 0; i < 25; i++) {
            window.addSample(1f);
        }
        assertEquals(1f, window.getAverage(), 0.0001f);
    }

    /** The heading and tilt that a sensor reports for one accelerometer and one magnetometer reading. */
    private static float[] angles(float[] accel, float[] magnet) {
        Context context = RuntimeEnvironment.getApplication();
        SensorManager sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Sensor magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        shadowOf(display).setRotation(Surface.ROTATION_0);
        float[] result = new float[2];
        OrientationSensor sensor = new OrientationSensor(sensors, display, (heading, tilt) -> {
            result[0] = heading;
            result[1] = tilt;
        });
        sensor.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(accel).build());
        sensor.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(magnetometer).setValues(magnet).build());
        return result;
    }

    @Test
    public void headingAndTiltOfKnownPoses() {
        // Upright and level, facing west: north is the device's +x.
        float[] west = angles(new float[] {0f, 9.81f, 0f}, new float[] {20f, -40f, 0f});
        assertEquals(-Math.PI / 2, west[0], 0.001);
        assertEquals(0, west[1], 0.001);
        // Facing east, looking 85 degrees up: past 80 degrees the heading follows the device's top,
        // which points west.
        float[] steep = angles(new float[] {0f, 0.855f, -9.7726f}, new float[] {-20f, -3.486f, 39.848f});
        assertEquals(-Math.PI / 2, steep[0], 0.001);
        assertEquals(Math.toRadians(85), steep[1], 0.001);
    }
}
