package com.selvirex.RayControl.wifi;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.Display;
import android.view.Surface;

import com.selvirex.RayControl.Logger;

/**
 * Uses the accelerometer and compass to compute tilt and pan angles, and
 * filters them using a moving average filter. 
 */
public final class OrientationSensor implements SensorEventListener {
    /**
     * The display.
     */
    private Display display;
    
    /**
     * Sensor manager.
     */
    private SensorManager sensorManager;

    /**
     * Accelerometer sensor.
     */
    private Sensor accelerometer;

    /**
     * Magnetometer sensor.
     */
    private Sensor magnetometer;

    /**
     * Storage for last accelerometer reading.
     */
    private float[] accel = new float[3];

    /**
     * Storage for last magnetometer reading.
     */
    private float[] magnet = new float[3];

    /**
     * Storage for rotation matrix.
     */
    private float[] rotationMatrix = new float[9];

    /**
     * Array for remapping the rotation matrix.
     */
    private float[] remap = new float[9];

    /**
     * Array where the indices where coordinate system transformations should
     * be stored for rotation matrix remapping.
     */
    private int[] axes = new int[2];

    /**
     * Reference vector pointing down.
     */
    private final float[] yRef = {0, 0, -1.0f};

    /**
     * Reference vector pointing out the device back in vertical position.
     */
    private final float[] zRef = {0, 1f, 0};

    /**
     * Storage for transformed Y axis vector.
     */
    private float[] yD = new float[3];

    /**
     * Storage for transformed Z axis vector.
     */
    private float[] zD = new float[3];

    /**
     * Storage for working vector.
     */
    private float[] aux1 = new float[3];

    /**
     * Additional working vector.
     */
    private float[] aux2 = new float[3];

    /**
     * Device tilt axis.
     */
    private float[] tiltAxis = new float[3];

    /**
     * Moving average filter for the computed heading angle.
     */
    private AngleAverager headingFilter = new AngleAverager();

    /**
     * Moving average filter for the computed tilt angle.
     */
    private AngleAverager tiltFilter = new AngleAverager();

    /**
     * The last time the listener was notified.
     */
    private long lastUpdate;

    /**
     * Tells if the class is listening to sensor updates.
     */
    private boolean active;

    /**
     * The listener to notify.
     */
    private SlewListener listener;

    /**
     * Instantiates an OrientationSensor.
     * 
     * @param sensorManager
     * 				Android sensor manager, used to request updates from
     * 				accelerometer and compass/magnetometer.
     * @param listener
     * 				The listener to notify of sensor readings. 
     */
    public OrientationSensor(SensorManager sensorManager, Display display, SlewListener listener) {
    	this.sensorManager = sensorManager;
        this.display = display;
        this.accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        this.magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        this.listener = listener;
    }

    /*
     * (non-Javadoc)
     * @see android.hardware.SensorEventListener#onAccuracyChanged(android.hardware.Sensor, int)
     */
    @Override
	public final void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /*
     * (non-Javadoc)
     * @see android.hardware.SensorEventListener#onSensorChanged(android.hardware.SensorEvent)
     */
    @Override
    public final void onSensorChanged(SensorEvent event) {
        // Accelerometer data
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            System.arraycopy(event.values, 0, accel, 0, 3);
        }

        // Magnetometer data
        if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            System.arraycopy(event.values, 0, magnet, 0, 3);
        }

        // If we have both readings, compute the rotation matrix
        if (SensorManager.getRotationMatrix(rotationMatrix, null, accel, magnet)) {
            // Configures conversion parameters based on current screen orientation
            switch (display.getRotation()) {
                // Picks the remap axes so that angles follow the current screen rotation.
                case Surface.ROTATION_0:
                    axes[0] = SensorManager.AXIS_X;
                    axes[1] = SensorManager.AXIS_Y;
                    break;
                case Surface.ROTATION_90:
                    axes[0] = SensorManager.AXIS_Y;
                    axes[1] = SensorManager.AXIS_MINUS_X;
                    break;
                case Surface.ROTATION_180:
                    axes[0] = SensorManager.AXIS_MINUS_X;
                    axes[1] = SensorManager.AXIS_MINUS_Y;
                    break;
                case Surface.ROTATION_270:
                    axes[0] = SensorManager.AXIS_MINUS_Y;
                    axes[1] = SensorManager.AXIS_X;
                    break;
                // An unknown rotation keeps the previous axis mapping.
                default:
                    break;
            }

            // Remaps rotation matrix and extracts axis vectors
            SensorManager.remapCoordinateSystem(rotationMatrix, axes[0], axes[1], remap);
            // Row 1 (indices 3-5) and row 2 (indices 6-8) of the row-major 3x3 remapped matrix.
            System.arraycopy(remap, 3, yD, 0, 3);
            System.arraycopy(remap, 6, zD, 0, 3);

            // Computes tilt angle
            Vector3Math.scale(aux1, Vector3Math.dot(yRef, zD), zD);
            // Rows of a rotation matrix have unit length, so aux2 = yRef minus its component along
            // zD is yRef projected onto the plane perpendicular to zD.
            Vector3Math.subtract(aux2, yRef, aux1);
            // When yRef is parallel to zD, aux2 is zero, normalize leaves tiltAxis zero, and the
            // tilt comes out as zero.
            Vector3Math.cross(tiltAxis, zD, aux2);
            Vector3Math.normalize(tiltAxis);
            float tiltAngle = Vector3Math.signedAngle(yRef, aux2, tiltAxis);

            // Beyond 80 degrees of tilt, use the other reference vector
            if (tiltAngle < -1.3962634f || tiltAngle > 1.3962634f) {
                // 1.3962634 rad is 80 × π/180. Only aux2 changes here: the reported tilt stays the
                // one from yRef, while the heading reference becomes zRef projected onto the same
                // plane.
                Vector3Math.scale(aux1, Vector3Math.dot(zRef, zD), zD);
                Vector3Math.subtract(aux2, zRef, aux1);
            }

            // Computes compass angle
            float compassAngle = Vector3Math.signedAngle(aux2, yD, zD);

            // Filter angles
            tiltFilter.addSample(tiltAngle);
            // Both filters take a sample on every event; only the notification below is throttled.
            headingFilter.addSample(compassAngle);

            // Notify the listener at every half second
            long now = System.currentTimeMillis();
            // lastUpdate starts at 0, so the first computed reading notifies at once; after that
            // at most once per 500 ms of wall-clock time, sending averages of up to 25 samples.
            if (now - lastUpdate > 500) {
                this.listener.onSlewAngles(this.headingFilter.getAverage(), this.tiltFilter.getAverage());
                lastUpdate = now;
            }
        }
    }

    /**
     * Starts the computation and notification of angles.
     */
    public final void start() {
    	// The active flag keeps the listeners from being registered twice.
    	if (!active) {
			Logger.info("SlewDebug", "SlewCtr - activate");

			this.active = true;
			sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME);
			sensorManager.registerListener(this, magnetometer, SensorManager.SENSOR_DELAY_GAME);
		}
    }

    /**
     * Stops the computation and notification of angles.
     */
    public final void stop() {
    	// Unregisters only if start() registered them.
    	if (active) {
			Logger.info("SlewDebug", "SlewCtr - deactivate");

			this.active = false;
			sensorManager.unregisterListener(this, accelerometer);
			sensorManager.unregisterListener(this, magnetometer);
		}
    }
}
