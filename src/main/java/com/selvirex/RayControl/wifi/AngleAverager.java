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
    private LinkedList samples = new LinkedList();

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
        return (float) Math.atan2((double) (this.sinSum / (float) size), (double) (this.cosSum / (float) size));
    }

    /**
     * Adds a new angle to the sequence.
     *
     * @param angle Angle, in [-π, π].
     */
    public final void addSample(float angle) {
        this.sinSum += (float) Math.sin((double) angle);
        this.cosSum += (float) Math.cos((double) angle);
        this.samples.add(Float.valueOf(angle));
        // Caps history at 25 samples; the dropped sample's sine and cosine are removed so the sums
        // always match the list.
        if (this.samples.size() > MAX_SAMPLES) {
            float oldAngle = ((Float) this.samples.poll()).floatValue();
            this.sinSum -= Math.sin((double) oldAngle);
            this.cosSum -= Math.cos((double) oldAngle);
        }
    }
}
