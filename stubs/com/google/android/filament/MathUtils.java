// Stand-in for com.google.android.filament.MathUtils (filament-android): packs a tangent frame
// into a quaternion as Filament's mat3::packTangentFrame does.
package com.google.android.filament;

public class MathUtils {
    private MathUtils() {
    }

    /**
     * Writes to quaternion (x, y, z, w) the rotation whose columns are the tangent, normal x
     * tangent and the normal. w is kept positive and away from 0 (by 1/32767, the 16-bit storage
     * bias); a frame with a reflection (bitangent against normal x tangent) gets a negative w.
     */
    public static void packTangentFrame(float tangentX, float tangentY, float tangentZ,
                                        float bitangentX, float bitangentY, float bitangentZ,
                                        float normalX, float normalY, float normalZ,
                                        float[] quaternion) {
        double[] t = {tangentX, tangentY, tangentZ};
        double[] n = {normalX, normalY, normalZ};
        double[] b = cross(n, t);
        // m[column][row]
        double[][] m = {t, b, n};
        double trace = m[0][0] + m[1][1] + m[2][2];
        double x;
        double y;
        double z;
        double w;
        if (trace > 0) {
            double s = Math.sqrt(trace + 1.0) * 2;
            w = 0.25 * s;
            x = (m[1][2] - m[2][1]) / s;
            y = (m[2][0] - m[0][2]) / s;
            z = (m[0][1] - m[1][0]) / s;
        } else if (m[0][0] > m[1][1] && m[0][0] > m[2][2]) {
            double s = Math.sqrt(1.0 + m[0][0] - m[1][1] - m[2][2]) * 2;
            w = (m[1][2] - m[2][1]) / s;
            x = 0.25 * s;
            y = (m[1][0] + m[0][1]) / s;
            z = (m[2][0] + m[0][2]) / s;
        } else if (m[1][1] > m[2][2]) {
            double s = Math.sqrt(1.0 + m[1][1] - m[0][0] - m[2][2]) * 2;
            w = (m[2][0] - m[0][2]) / s;
            x = (m[1][0] + m[0][1]) / s;
            y = 0.25 * s;
            z = (m[2][1] + m[1][2]) / s;
        } else {
            double s = Math.sqrt(1.0 + m[2][2] - m[0][0] - m[1][1]) * 2;
            w = (m[0][1] - m[1][0]) / s;
            x = (m[2][0] + m[0][2]) / s;
            y = (m[2][1] + m[1][2]) / s;
            z = 0.25 * s;
        }
        double length = Math.sqrt(x * x + y * y + z * z + w * w);
        double sign = w < 0 ? -1 : 1;
        x *= sign / length;
        y *= sign / length;
        z *= sign / length;
        w *= sign / length;

        double bias = 1.0 / 32767.0;
        if (w < bias) {
            w = bias;
            double factor = Math.sqrt(1.0 - bias * bias);
            x *= factor;
            y *= factor;
            z *= factor;
        }

        double[] bitangent = {bitangentX, bitangentY, bitangentZ};
        double[] tn = cross(t, n);
        if (tn[0] * bitangent[0] + tn[1] * bitangent[1] + tn[2] * bitangent[2] < 0) {
            x = -x;
            y = -y;
            z = -z;
            w = -w;
        }
        quaternion[0] = (float) x;
        quaternion[1] = (float) y;
        quaternion[2] = (float) z;
        quaternion[3] = (float) w;
    }

    private static double[] cross(double[] a, double[] b) {
        return new double[]{a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0]};
    }
}
