package com.selvirex.RayControl.wifi;

/**
 * Helper methods for 3D vector math operations over vectors represented as float[3].
 */
public final class Vector3Math {
    /**
     * Calls to signedAngle must not overlap across threads, since they share this scratch vector.
     */
    private static float[] temp = new float[3];

    /**
     * Computes the dot product of two vectors.
     * 
     * @param	p	First vector.
     * @param	q	Second vector.
     * @return the dot product of p and q.
     */
    public static float dot(float[] p, float[] q) {
        return p[0] * q[0] + p[1] * q[1] + p[2] * q[2];
    }

    /**
     * Computes the cross product between two vectors.
     * 
     * @param result array where the result is stored.
     * @param p Vector on the left side of the multiplication.
     * @param q Vector on the right side of the multiplication.
     */
    public static void cross(float[] result, float[] p, float[] q) {
        // result must not be p or q: result[0] is written before p[0] and q[0] are read for later
        // components. Example: cross(x, y) = z.
        result[0] = p[1] * q[2] - p[2] * q[1];
        result[1] = p[2] * q[0] - p[0] * q[2];
        result[2] = p[0] * q[1] - p[1] * q[0];
    }

    /**
     * Normalizes a vector in place, if its length is positive.
     * 
     * @param v Vector to normalize.
     */
    public static void normalize(float[] v) {
        float len = magnitude(v);

        // A zero vector is left unchanged.
        if (len > 0.0f) {
            len = 1.0f / len;
            v[0] *= len;
            v[1] *= len;
            v[2] *= len;
        }
    }

    /**
     * Computes the norm of a vector.
     * 
     * @param v Vector.
     * @return the vector's norm.
     */
    private static float magnitude(float[] v) {
        return (float) Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
    }

    /**
     * Scale a vector by a scalar factor.
     * 
     * @param result Array where the value should be stored.
     * @param factor Scale factor.
     * @param v Vector to be scaled.
     */
    public static void scale(float[] result, float factor, float[] v) {
        result[0] = factor * v[0];
        result[1] = factor * v[1];
        result[2] = factor * v[2];
    }

    /**
     * Calculates the difference between two vectors.
     * 
     * @param result Array where the result should be stored.
     * @param p Vector on the left side of the minus operator.
     * @param q Vector on the right side of the minus operator.
     */
    public static void subtract(float[] result, float[] p, float[] q) {
        result[0] = p[0] - q[0];
        result[1] = p[1] - q[1];
        result[2] = p[2] - q[2];
    }

    /**
     * Computes the signed angle between two vectors, using a given axis as
     * reference for the orientation of the angle.
     *
     * @param refVector Vector to be used as angle reference.
     * @param vector Vector for which measurement is to be taken.
     * @param axis Reference axis for the sign.
     * @return the angle in [-π, π], positive when the cross product of the
     * two vectors points along the axis.
     */
    public static float signedAngle(float[] refVector, float[] vector, float[] axis) {
        cross(temp, refVector, vector);
        // atan2(|p×q|, p·q) gives the unsigned angle in [0, π] and stays accurate near 0 and π;
        // perpendicular unit vectors give atan2(1, 0) = π/2.
        float angle = (float) Math.atan2(magnitude(temp), dot(refVector, vector));
        // When the cross product is zero or perpendicular to axis the negative branch is taken, so
        // parallel vectors give -0.
        if (dot(axis, temp) > 0) {
            return angle;
        } else {
            return -angle;
        }
    }
}
