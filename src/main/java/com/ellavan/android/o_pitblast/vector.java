package com.ellavan.android.o_pitblast;

/**
 * A 3D vector for the deviation maths (MathCenas, Deviation).
 */
public class vector {
    double x, y, z;

    public vector(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    double getLength() {
        return Math.sqrt(x * x + y * y + z * z);
    }
}
