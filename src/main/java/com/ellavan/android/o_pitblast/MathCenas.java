/*
 * Vector helpers that rotate a vector by three angles in degrees through a 3x3 matrix, and measure
 * the angle between two vectors in degrees.
 */
package com.ellavan.android.o_pitblast;

import android.util.Log;

public class MathCenas {

    /**
     * Refilled by each calculateMatrix call, so it holds the last matrix used.
     */
    Double[][] eulerMatrix = new Double[3][3];

    vector calculateMatrix(double a_angle, double b_angle, double c_angle, vector v) {
        vector rotatedV;

        double alpha, beta, gamma;

        alpha = Math.toRadians(a_angle);
        beta = Math.toRadians(b_angle);
        gamma = Math.toRadians(c_angle);

        // With all three angles 0 the cosines are 1 and the sines 0, giving the identity matrix,
        // so v comes back unchanged.
        eulerMatrix[0][0] = Math.cos(beta)*Math.cos(gamma) + Math.sin(alpha)*Math.sin(beta)*Math.sin(gamma);
        eulerMatrix[0][1] = Math.cos(gamma)*Math.sin(alpha)*Math.sin(beta) - Math.cos(beta)*Math.sin(gamma);
        eulerMatrix[0][2] = Math.cos(alpha)*Math.sin(beta);

        eulerMatrix[1][0] = Math.cos(alpha)*Math.sin(gamma);
        eulerMatrix[1][1] = Math.cos(alpha)*Math.cos(gamma);
        eulerMatrix[1][2] = -Math.sin(alpha);

        eulerMatrix[2][0] = Math.cos(beta)*Math.sin(alpha)*Math.sin(gamma) - Math.cos(gamma)*Math.sin(beta);
        eulerMatrix[2][1] = Math.sin(beta)*Math.sin(gamma) + Math.cos(beta)*Math.cos(gamma)*Math.sin(alpha);
        eulerMatrix[2][2] = Math.cos(alpha)*Math.cos(beta);

        // Each component is one matrix row dotted with (x, y, z), a matrix times column-vector
        // product.
        rotatedV = new vector(
                        v.x*eulerMatrix[0][0] + v.y*eulerMatrix[0][1] + v.z*eulerMatrix[0][2],
                        v.x*eulerMatrix[1][0] + v.y*eulerMatrix[1][1] + v.z*eulerMatrix[1][2],
                        v.x*eulerMatrix[2][0] + v.y*eulerMatrix[2][1] + v.z*eulerMatrix[2][2]
        );

        return rotatedV;
    }

    double getAngleBetween(vector v1, vector v2){

        // The cosine of the angle is the dot product over the product of the lengths; for (1,0,0)
        // and (0,1,0) it is 0, acos gives π/2 and the result is 90. A zero-length vector gives
        // NaN.
        double div = (v1.x*v2.x + v1.y*v2.y + v1.z*v2.z) / ( v1.getLength()*v2.getLength());

        double angle = Math.acos(div);

        Log.d("Angle",""+((angle/Math.PI) * 180));

        return (angle/Math.PI) * 180;
    }
}
