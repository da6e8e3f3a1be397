/*
 * Holds a camera position, look-at point, near and far planes and orthographic bounds as public
 * doubles, and is passed to native calls in GLTFAsset and CameraMovement.
 */
package com.selbelor.meshgeneratorlib;

public class CameraResult {
    public double positionX;
    public double positionY;
    public double positionZ;

    public double lookAtX;
    public double lookAtY;
    public double lookAtZ;

    public double near;
    public double far;

    public double orthoCameraLeft;
    public double orthoCameraRight;
    public double orthoCameraBottom;
    public double orthoCameraTop;

    public int getByteCount() {
        // 6 × 8 = 48 bytes, the size of six doubles.
        return 6 * Double.BYTES;
    }

    @Override
    public String toString() {
        // The ortho bounds print in the order left, top, right, bottom.
        return "CameraPosition = (" + positionX + ", " + positionY + ", " + positionZ + ") " +
                "Camera LookAt = (" + lookAtX + ", " + lookAtY + ", " + lookAtZ + ") " +
                "Camera near/far = (" + near + ", " + far + ") " +
                "Camera Ortho Size = (" + orthoCameraLeft + ", " + orthoCameraTop + ", " + orthoCameraRight + ", " + orthoCameraBottom + ")";
    }
}
