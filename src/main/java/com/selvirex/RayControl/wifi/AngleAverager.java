package com.selvirex.RayControl.wifi;

import java.util.LinkedList;

/**
 * Keeps track of the moving average of a sequence of angles.
 */
public final class AngleAverager {
    /**
     * The maximum number of samples stored.
     */
    private static final int MAX_SAMPLES = 25;

    /**
     * The list of previous samples.
     */
    private LinkedList<Float> samples = new LinkedList<>();

    /**
     * Result accumulator.
     */
    private float cosSum;

    /**
     * Result accumulator.
     */
    private float sinSum;

    /**
     * Computes the current moving average.
     *
     * @return Average value of all samples within history.
     */
    public final float getAverage() {
        // Averaging sines and cosines keeps the mean right across the ±π seam: samples 3.1 and
        // -3.1 average to about π, not 0. With no samples both sums are 0/0 and the result is NaN.
        int size = this.samples.size();
        return (float) Math.atan2(this.sinSum / size, this.cosSum / size);
    }

    /**
     * Adds a new angle to the sequence.
     *
     * @param angle Angle, in [-π, π].
     */
    public final void addSample(float angle) {
        this.sinSum += (float) Math.sin(angle);
        this.cosSum += (float) Math.cos(angle);
        this.samples.add(angle);
        // Caps history at 25 samples; the dropped sample's sine and cosine are removed so the sums
        // always match the list.
        if (this.samples.size() > MAX_SAMPLES) {
            float oldAngle = this.samples.poll();
            this.sinSum -= Math.sin(oldAngle);
            this.cosSum -= Math.cos(oldAngle);
        }
    }
}
